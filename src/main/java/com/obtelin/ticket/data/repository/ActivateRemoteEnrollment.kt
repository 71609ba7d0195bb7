/*
 * Downloads the enrollment script, checking the provisioning site before and after. Both Ref
 * holders must already be filled.
 */
package com.obtelin.ticket.data.repository

import kotlin.jvm.internal.Ref

internal suspend fun RouterRepository.activateRemoteEnrollment(
    it: LocalProvisioningSession,
    version: Ref.ObjectRef<String?>,
    capabilities: Ref.ObjectRef<VpnDeviceCapabilities?>
): String {
    requireProvisioningSite(it)
    // A version starting with "6." requests v6, and any other version requests v7.
    return vpsApi.downloadEnrollment(
        prepareRemoteEnrollment(it.routerId, if (version.element!!.startsWith("6.")) "v6" else "v7").getOrThrow().enrollCommand,
        capabilities.element!!.automaticFailover
    ).getOrThrow().also { _ -> requireProvisioningSite(it) }
}
