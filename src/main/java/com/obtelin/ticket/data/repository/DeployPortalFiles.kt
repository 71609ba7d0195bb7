/*
 * Sends the captive-portal files to the active router's portal folder over SSH (uploadPortalFile),
 * one line per file ("✓ file" or "✗ file : reason"), and once every file has arrived points each
 * hotspot profile's html-directory at that folder.
 */
package com.obtelin.ticket.data.repository

/** The router folder that holds the app's portal pages; PortalAutoDeploy looks for it by name. */
internal const val PORTAL_DIR = "obtelin-portal"

suspend fun RouterRepository.deployPortalFiles(files: Map<String, String>): Result<List<String>> = runCatching {
    val router = activeRouter ?: error("Aucun routeur actif")
    val host = router.serviceHost()
    val port = router.sshPortEff()
    val lines = files.map { (path, content) ->
        runCatching { uploadPortalFile(router, "$PORTAL_DIR/$path", content, host, port) }
            .fold({ "✓ $path" }, { "✗ $path : ${it.message}" })
    }
    if (lines.none { it.startsWith("✗") }) {
        listTable("/ip/hotspot/profile").getOrThrow().forEach { row ->
            setRow("/ip/hotspot/profile", row[".id"].orEmpty(), mapOf("html-directory" to PORTAL_DIR)).getOrThrow()
        }
    }
    lines
}
