/*
 * Applies SSID and security changes to a RouterOS router's radios. run reads three tables: the
 * wireless radios, the security profiles and the wifi package. A failed read counts as an empty
 * list. It passes these tables to RouterAutoSetup.wifiOps, which returns the row edits to make. It
 * then installs a scheduler task that runs those edits. If that fails, it writes each row itself.
 * The result is a French summary line, or null when nothing is done.
 */
package com.obtelin.ticket.data.setup

import com.obtelin.ticket.data.routeros.MikrotikClient

/**
 * Rewrites the radios' SSID / WPA2 passphrase. Returns null if Wi-Fi is not to
 * be configured or there is no radio setting to apply; throws if the WPA
 * password is shorter than 8 characters.
 */
internal class WifiApplyStep(
    private val options: RouterAutoSetup.Options,
    private val client: MikrotikClient,
    private val audit: RouterAutoSetup.Audit,
) {
    suspend fun run(): String? {
        // A password given while security is KEEP means WPA.
        val security = if (options.wifiSecurity == RouterAutoSetup.WifiSecurity.KEEP && options.wifiPassword.isNotBlank()) {
            RouterAutoSetup.WifiSecurity.WPA
        } else options.wifiSecurity
        // This check comes before the password check, so a short password throws only when Wi-Fi
        // is to be configured.
        if (!options.configureWifi) return null
        val ssid = options.ssid.trim()
        // For example, "  abc1234  " under WPA trims to 7 characters and throws. Under OPEN the
        // key stays empty and the length check is skipped.
        val wpaKey = if (security == RouterAutoSetup.WifiSecurity.WPA) options.wifiPassword.trim() else ""
        if (security == RouterAutoSetup.WifiSecurity.WPA && wpaKey.length < 8) {
            throw IllegalArgumentException("Mot de passe Wi-Fi : 8 caractères minimum")
        }

        val radios = client.listTable("/interface/wireless").getOrElse { emptyList() }
        val profiles = client.listTable("/interface/wireless/security-profiles").getOrElse { emptyList() }
        val wifiPkg = client.listTable("/interface/wifi").getOrElse { emptyList() }

        val ops = RouterAutoSetup.wifiOps(
            radios, profiles, wifiPkg, ssid, security, wpaKey, options.optimize,
        )
        // No radio setting to apply; complete silently.
        if (ops.isEmpty()) return null

        // Prefer a scheduler task on the router (every 3 s) that applies the settings.
        // If the scheduler is blocked or setting up the task fails, apply them directly.
        val schedulerOk = if ("scheduler" in audit.blockedFeatures) {
            false
        } else runCatching {
            val tasks = client.listTable("/system/scheduler").getOrElse { emptyList() }
            // Older tasks with the same name are removed first, so only one such task remains.
            // Rows without an .id are skipped.
            tasks.filter { it[".id"] != null && it["name"] == "jpc-setup-wifi" }
                .forEach { task -> task[".id"]?.let { client.removeRow("/system/scheduler", it) } }
            // getOrThrow turns a failed add into an exception. runCatching catches it, which
            // leaves schedulerOk false and triggers the direct writes.
            client.addRow("/system/scheduler", mapOf(
                "name" to "jpc-setup-wifi",
                "interval" to "3s",
                "on-event" to RouterAutoSetup.wifiTaskScript(ops.map { it.script() }),
                "comment" to "ExampleNet Setup : application du Wi-Fi (se supprime toute seule)",
            )).getOrThrow()
            true
        }.getOrDefault(false)
        if (!schedulerOk) {
            // A failure on the last setting is not raised.
            for ((i, o) in ops.withIndex()) {
                val result = client.setRow(o.path, o.id, o.params)
                // With three ops, a failure at index 0 or 1 leaves run with that error. A failure
                // at index 2 is ignored.
                if (result.isFailure && i < ops.lastIndex) result.getOrThrow()
            }
        }

        val label = if (ssid.isNotBlank()) " · « $ssid »" else ""
        val secNote = when (security) {
            RouterAutoSetup.WifiSecurity.OPEN -> " · ouvert (accès par le portail)"
            RouterAutoSetup.WifiSecurity.WPA -> " · protégé WPA2"
            RouterAutoSetup.WifiSecurity.KEEP -> " · sécurité inchangée"
        }
        // This note is added only when the scheduler task was created.
        val defer = if (schedulerOk) " — appliqué par le routeur dans 3 s" else ""
        return "${ops.size} réglage(s) radio$label$secNote$defer ; les appareils en Wi-Fi se reconnectent au nouveau réseau"
    }
}
