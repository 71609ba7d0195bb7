/*
 * Runs the pre-install checks for remote activation. Results go back through the Ref holders,
 * which later steps read with !!: capabilities first, then the version string. The provisioning
 * site is checked again after the version call.
 */
package com.obtelin.ticket.data.repository

import kotlin.jvm.internal.Ref

internal suspend fun RouterRepository.activateRemoteDevice(
    it: LocalProvisioningSession,
    capabilities: Ref.ObjectRef<VpnDeviceCapabilities?>,
    version: Ref.ObjectRef<String?>
) {
    detectRemoteConfig(it)
    ensureRemoteProvisioningPermissions(it.client, activeRouter?.username.orEmpty())
    capabilities.element = inspectVpnDeviceCapabilities(it.client)
    // Without automatic failover, only a notice is posted and activation continues.
    if (!capabilities.element!!.automaticFailover) {
        _activationNotice.value = it.routerId to "Mode compatible : le MikroTik interdit le planificateur. Le tunnel principal sera installé ; l’application pourra essayer SSTP pendant l’activation. Le repli automatique sur le routeur nécessite d’autoriser scheduler dans /system/device-mode, avec confirmation physique et redémarrage."
    }
    version.element = it.client.systemResource().getOrThrow().version
    requireProvisioningSite(it)
    // For example, "7.14" passes, while any version outside the "6." and "7." prefixes throws.
    if (!version.element!!.startsWith("6.") && !version.element!!.startsWith("7.")) {
        throw RemoteActivationException("Version RouterOS non reconnue. Vérifiez la version du routeur avant l’installation.")
    }
}
