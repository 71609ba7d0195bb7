/*
 * Installs a RouterOS script on a router through a MikrotikClient, runs it detached, and confirms
 * completion by polling the router log for a marker line the script writes last. The validateSite
 * check runs before each remote write and each poll, and any failure except cancellation is
 * rewrapped with the current stage label.
 */
package com.obtelin.ticket.data.repository

import com.obtelin.ticket.data.routeros.MikrotikClient
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

internal suspend fun installEnrollmentScript(
    installer: MikrotikClient,
    script: String,
    marker: String,
    validateSite: () -> Unit,
) {
    // The marker is placed inside a quoted log command, so only letters, digits and hyphens are
    // allowed after the fixed prefix.
    require(marker.matches(Regex("obtelin-installed-[a-zA-Z0-9-]+")))
    var stage = "Préparation du script local"
    try {
        installer.listTable("/system/script", mapOf("name" to "obtelin-provision")).getOrThrow()
            .forEach { row -> row[".id"]?.also { validateSite(); installer.removeRow("/system/script", it).getOrThrow() } }
        validateSite()
        installer.addRow(
            "/system/script",
            mapOf(
                "name" to "obtelin-provision",
                "policy" to "read,write,policy,test,sensitive",
                "source" to "$script\r\n:log info \"$marker\"\r\n",
            ),
        ).getOrThrow()
        val scriptId = installer.listTable("/system/script", mapOf("name" to "obtelin-provision")).getOrThrow().firstOrNull()
            ?.get(".id") ?: throw RemoteActivationException("Script local absent après création.")
        stage = "Exécution du script RouterOS"
        validateSite()
        installer.runDetached("/system/script/run", mapOf(".id" to scriptId)).getOrThrow()
        stage = "Confirmation de fin d’installation"
        // The script logs the marker as its last step; poll the router log for it.
        repeat(12) {
            validateSite()
            if (installer.listTable("/log").getOrThrow().any { it["message"] == marker }) {
                // The script is removed only after confirmation, so on timeout it stays on the
                // router.
                installer.removeRow("/system/script", scriptId)
                return
            }
            delay(1_500)
        }
        throw RemoteActivationException("Le routeur n’a pas confirmé la fin du script. Aucun second lancement automatique. Consultez son journal pour l’erreur d’installation.")
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        throw RemoteActivationException("$stage : ${remoteActivationError(error)}")
    }
}
