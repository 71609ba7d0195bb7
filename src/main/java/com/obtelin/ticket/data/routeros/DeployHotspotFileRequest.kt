/*
 * Hands the relative path and content straight to the client's deployHotspotFile, returning its
 * Result.
 */
package com.obtelin.ticket.data.routeros

internal suspend fun deployHotspotFileRequest(
    client: MikrotikClient,
    relativePath: String,
    content: String,
): Result<Unit> = client.deployHotspotFile(relativePath, content)
