/*
 * Delegates straight to enableSstpFallback for the session being activated.
 */
package com.obtelin.ticket.data.repository

internal suspend fun RouterRepository.activateRemoteSstpFallback(
    it: LocalProvisioningSession
) {
    enableSstpFallback(it)
}
