/*
 * Checks the provisioning site again, then installs the already downloaded enrollment script.
 */
package com.obtelin.ticket.data.repository

internal suspend fun RouterRepository.activateRemoteInstall(
    it: LocalProvisioningSession,
    script: String
) {
    requireProvisioningSite(it)
    this.installDownloadedEnrollment(script, it)
}
