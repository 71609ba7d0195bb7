/*
 * The portal studio on the active router: the record of the studio portal installed there (kept
 * per router in AppPreferences as JSON), and its install: every page sent over SSH into the
 * portal folder, with progress, then each hotspot profile pointed at that folder and the record
 * kept with the folders the profiles had before.
 */
package com.obtelin.ticket.data.repository

import com.obtelin.ticket.data.portal.PortalStudio
import kotlinx.serialization.json.Json

private val studioJson = Json { ignoreUnknownKeys = true }

/** The studio portal recorded as installed on the active router, or null. */
internal fun RouterRepository.installedStudioPortal(): PortalStudio.Installed? {
    val id = activeRouterId.value ?: return null
    return prefs.studioPortal(id)?.let { runCatching { studioJson.decodeFromString<PortalStudio.Installed>(it) }.getOrNull() }
}

/** Installs the studio portal [themeId] with [brand] on the active router; [onProgress] gets (fraction, stage). */
internal suspend fun RouterRepository.installStudioPortal(
    themeId: String, brand: PortalStudio.Brand, md5: String, onProgress: (Float, String) -> Unit,
): Result<Unit> = runCatching {
    val router = activeRouter ?: error("Aucun routeur actif")
    val files = PortalStudio.files(themeId, brand, md5)
    val host = router.serviceHost()
    val port = router.sshPortEff()
    val steps = files.size + 1f
    files.entries.forEachIndexed { i, (path, content) ->
        onProgress(i / steps, "Envoi de $path…")
        runCatching { uploadPortalFile(router, "$PORTAL_DIR/$path", content, host, port) }
            .onFailure { error("Envoi de $path impossible : ${it.message ?: it::class.simpleName}") }
    }
    onProgress(files.size / steps, "Activation du portail…")
    val profiles = listTable("/ip/hotspot/profile").getOrThrow()
    val before = profiles.associate { it["name"].orEmpty() to it["html-directory"].orEmpty() }
    profiles.forEach { row ->
        setRow("/ip/hotspot/profile", row[".id"].orEmpty(), mapOf("html-directory" to PORTAL_DIR)).getOrThrow()
    }
    // A reinstall keeps the folders from before the first studio install.
    val previous = installedStudioPortal()?.previousDirectories ?: before.filterValues { it != PORTAL_DIR }
    prefs.setStudioPortal(router.id, studioJson.encodeToString(PortalStudio.Installed(themeId, brand, previous)))
    onProgress(1f, "Portail installé")
}
