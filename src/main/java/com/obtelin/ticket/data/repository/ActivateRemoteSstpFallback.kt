/*
 * Delegates straight to enableSstpFallback for the session being activated.
 */
package com.obtelin.ticket.data.repository

private suspend fun RouterRepository.activateRemoteSstpFallback(
    it: LocalProvisioningSession
) {
    enableSstpFallback(it)
}
