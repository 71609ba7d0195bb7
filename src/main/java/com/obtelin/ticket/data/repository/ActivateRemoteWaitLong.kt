/*
 * Calls waitForRemotePath with the longer 25000L limit for this router and returns its Boolean.
 */
package com.obtelin.ticket.data.repository

internal suspend fun RouterRepository.activateRemoteWaitLong(
    context: LocalProvisioningSession
): Boolean = waitForRemotePath(25000L, context.routerId)
