/*
 * Runs one provisioning pass for the screen: the trimmed form values go to the repository, its
 * Result updates the shared Compose states, and reload then refreshes the lists. The function
 * never sets provisioning to true; it only clears it.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.domain.model.HotspotServer
import com.obtelin.ticket.domain.model.NetInterface
import kotlinx.coroutines.CoroutineScope

/**
 * Provisions the hotspot from the trimmed form values, stores the log or error,
 * saves the portal DNS on success and reloads the screen state afterwards.
 */
internal suspend fun provisionWifiZone(
    repo: RouterRepository,
    hsIface: MutableState<String>,
    gateway: MutableState<String>,
    poolStart: MutableState<String>,
    poolEnd: MutableState<String>,
    portalDns: MutableState<String>,
    hsName: MutableState<String>,
    loginBy: MutableState<String>,
    prefs: AppPreferences,
    provisionLog: MutableState<List<String>?>,
    error: MutableState<String?>,
    provisioning: MutableState<Boolean>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    servers: MutableState<List<HotspotServer>>,
    interfaces: MutableState<List<NetInterface>>,
    wan: MutableState<String?>,
) {
    val result = repo.provisionHotspot(
        hsIface.value.trim(),
        gateway.value.trim(),
        poolStart.value.trim(),
        poolEnd.value.trim(),
        portalDns.value.trim(),
        hsName.value.trim(),
        loginBy.value.trim()
    )
    // On success the returned log replaces provisionLog.
    result.onSuccess { log ->
        provisionLog.value = log
        // Clears any message left by an earlier failed attempt.
        error.value = null
        // Only a successful run persists the portal DNS, trimmed the same way as the value sent to
        // the router.
        prefs.setHotspotDns(portalDns.value.trim())
    }
    // On failure provisionLog keeps its previous value, and error takes the exception message,
    // which may be null.
    result.exceptionOrNull()?.let { error.value = it.message }
    // Runs on both paths, so reload always follows regardless of outcome.
    provisioning.value = false
    reload(scope, loading, error, repo, servers, interfaces, wan, hsIface)
}
