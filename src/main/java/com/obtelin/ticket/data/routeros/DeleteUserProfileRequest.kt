/*
 * Forwards the profile id to the client's deleteUserProfile and returns its Result unchanged.
 */
package com.obtelin.ticket.data.routeros

internal suspend fun deleteUserProfileRequest(client: MikrotikClient, id: String): Result<Unit> =
    client.deleteUserProfile(id)
