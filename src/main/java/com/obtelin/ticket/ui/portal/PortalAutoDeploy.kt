/*
 * Brings the active router's studio portal up to TARGET_VERSION, trying at most once per router
 * per process run unless an attempt fails. If a portal is recorded as installed, it checks that
 * some hotspot profile's html-directory ends with obtelin-portal. If none does, it clears the
 * stored portal record and version. It then returns early when the stored version already matches.
 * Otherwise it marks the router as attempted and checks that the router is reachable. Next it
 * builds files from the selected preset and business name, merges the login modes and deploys.
 * Every failure path removes the mark, so a later call retries.
 */
package com.obtelin.ticket.ui.portal

import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.data.repository.PORTAL_DIR
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.data.repository.installedStudioPortal
import com.obtelin.ticket.data.repository.deployPortalFiles
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Redéploie automatiquement le portail "Obtelin Studio" sur version plus récente. */
object PortalAutoDeploy {
    private const val TARGET_VERSION = "2026.12-voucher-userpass"

    /**
     * Router ids with a deploy in progress or already succeeded in this process; only the failure
     * paths remove entries.
     */
    private val attempted = mutableSetOf<String>()

    suspend fun ensureUpToDate(repo: RouterRepository, prefs: AppPreferences) {
        val routerId = repo.activeRouterId.value ?: return
        val installed = repo.installedStudioPortal()
        if (installed != null) {
            // Portail déjà en place mais effacé du routeur (reset usine) → le redéployer.
            // En cas d'erreur de lecture, on considère le portail présent.
            val portalPresent = runCatching {
                repo.listTable("/ip/hotspot/profile").getOrThrow()
                    .any { it["html-directory"].orEmpty().endsWith(PORTAL_DIR) }
            }.getOrDefault(true)
            if (portalPresent) return
            prefs.setStudioPortal(routerId, null)
            prefs.deployedPortalVersion = ""
        }
        // The stored version is a single value, not keyed by router id, so a match here skips
        // deployment for whichever router is active.
        if (prefs.deployedPortalVersion == TARGET_VERSION) return
        val key = routerId
        // add returns false when the id is already present, so a repeated call for the same router
        // exits before any router work.
        if (!attempted.add(key)) return
        withContext(Dispatchers.Default) {
            if (!repo.activeReachable()) {
                attempted.remove(key)
                return@withContext
            }
            val preset = PortalPresets.byId(prefs.portalTemplate)
            val files = runCatching { PortalAssets.deployableFiles(preset, prefs.businessName) }.getOrNull() ?: run {
                attempted.remove(key)
                return@withContext
            }
            // Garantit que les modes de connexion (userpass + voucher) sont activés avant de déployer.
            runCatching { repo.mergeHotspotLoginModes() }
            repo.deployPortalFiles(files).onSuccess { steps ->
                val hasError = steps.any { it.startsWith("✗") }
                if (!hasError) prefs.deployedPortalVersion = TARGET_VERSION else attempted.remove(key)
            }.onFailure {
                attempted.remove(key)
            }
        }
    }
}
