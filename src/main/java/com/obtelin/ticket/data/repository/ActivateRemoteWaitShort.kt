/*
 * Does the same wait as the long variant, but with the shorter 15000L limit.
 */
package com.obtelin.ticket.data.repository

internal suspend fun RouterRepository.activateRemoteWaitShort(
    context: LocalProvisioningSession
): Boolean = waitForRemotePath(15000L, context.routerId)
