/*
 * Calls the block with the given router id and returns its result unchanged.
 */
package com.obtelin.ticket.data.repository

internal suspend fun <T> withCloudRouterBlock(
    routerId: String,
    block: suspend (String) -> T
): T = block(routerId)
