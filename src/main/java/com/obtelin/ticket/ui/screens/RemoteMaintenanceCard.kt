/*
 * A Compose card that checks for and triggers RouterOS package updates on one router over SSH,
 * through the injected RouterRepository. A check reads the installed and latest versions from the
 * router's update table. The install button opens a confirmation dialog that requires a backup
 * acknowledgement. Every piece of state is remembered per router.id, so showing a different router
 * starts from a clean state. Both coroutines clear busy in finally.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.domain.model.RouterConfig
import com.obtelin.ticket.platform.isIosPlatform
import com.obtelin.ticket.ui.components.JpCard
import com.obtelin.ticket.ui.components.JpLoadingCard
import com.obtelin.ticket.ui.components.JpSectionHeader

import java.util.concurrent.CancellationException

import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

import org.koin.compose.koinInject

@Composable
fun RemoteMaintenanceCard(router: RouterConfig, enabled: Boolean) {
    val repo = koinInject<RouterRepository>()
    val scope = rememberCoroutineScope()
    // busy drives the loading card and disables both buttons and the dialog's confirm button while
    // a coroutine is running.
    var busy by remember(router.id) { mutableStateOf(false) }
    var status by remember(router.id) { mutableStateOf("") }
    var installed by remember(router.id) { mutableStateOf("") }
    var latest by remember(router.id) { mutableStateOf("") }
    var confirmInstall by remember(router.id) { mutableStateOf(false) }
    var backupConfirmed by remember(router.id) { mutableStateOf(false) }

    JpCard {
        JpSectionHeader("Maintenance RouterOS")
        Text(router.displayLabel(), style = MaterialTheme.typography.titleMedium)
        Text(
            if (isIosPlatform()) "Sur iOS, utilisez un client SSH externe pour la maintenance. Aucun repli Telnet ou FTP en clair."
            else "SSH Android mémorise la clé à la première connexion et bloque ses changements. Effectuez cette première connexion sur un réseau de confiance.",
            style = MaterialTheme.typography.bodySmall
        )
        // The warning appears only when router.useTls is false.
        if (!router.useTls) {
            Text(
                "API sans TLS : protégez le chemin depuis le téléphone par un VPN privé. Un port public redirigé ne chiffre pas cette liaison.",
                style = MaterialTheme.typography.bodySmall
            )
        }
        JpLoadingCard(busy, "Interrogation du routeur", "Ne quittez pas le site pendant cette opération.")
        // Versions are shown only after a check has filled installed, and a blank latest is shown
        // as "inconnue".
        if (installed.isNotBlank()) Text("Installée : $installed • Disponible : ${latest.ifBlank { "inconnue" }}")
        if (status.isNotBlank()) Text(status, style = MaterialTheme.typography.bodySmall)

        // Clearing latest before launching keeps the install button disabled until this check
        // returns a new latest version.
        OutlinedButton(
            onClick = {
                busy = true
                status = ""; latest = ""
                scope.launch {
                    // TimeoutCancellationException is a subclass of CancellationException, so it
                    // must be caught first. Other cancellations are rethrown so that cancelling
                    // the scope is not reported as a failed check.
                    try {
                        // The 30,000 ms limit covers both SSH commands and the table read
                        // together, not each one separately.
                        withTimeout(30_000) {
                            // The repository's active router can change while a call suspends, so
                            // this is checked again before each command. error throws an
                            // IllegalStateException, which lands in the generic Exception branch
                            // and appears in status.
                            if (repo.activeRouter?.id != router.id) error("Le site actif a changé.")
                            repo.sshRun("/system/package/update/check-for-updates").getOrThrow()
                            if (repo.activeRouter?.id != router.id) error("Le site actif a changé.")
                            // Only the first row is used. An empty table gives an empty map, so
                            // installed and latest become blank and the install button stays
                            // disabled.
                            val info = repo.listTable("/system/package/update").getOrThrow().firstOrNull().orEmpty()
                            installed = info["installed-version"] ?: ""; latest = info["latest-version"] ?: ""
                            // When the row has no status key, status falls back to a generic
                            // completion message.
                            status = info["status"] ?: "Vérification terminée."
                        }
                    } catch (_: TimeoutCancellationException) { status = "Vérification trop longue. Réessayez." }
                    catch (e: CancellationException) { throw e }
                    catch (e: Exception) { status = "Vérification impossible : ${e.message}" }
                    finally { busy = false }
                }
            },
            enabled = enabled && !busy && !isIosPlatform(),
            modifier = Modifier.fillMaxWidth()
        ) { Text("Vérifier les mises à jour") }

        // The button is enabled only when both versions are known and differ: installed 7.14 with
        // latest 7.15 enables it, while equal versions disable it. Resetting backupConfirmed means
        // the checkbox must be ticked again every time the dialog opens.
        OutlinedButton(
            onClick = { backupConfirmed = false; confirmInstall = true },
            enabled = enabled && !busy && installed.isNotBlank() && latest.isNotBlank() && latest != installed,
            modifier = Modifier.fillMaxWidth()
        ) { Text("Installer la mise à jour…") }
    }

    if (confirmInstall) {
        AlertDialog(
            onDismissRequest = { confirmInstall = false },
            title = { Text("Mettre à jour ${router.displayLabel()} ?") },
            text = { Column {
                Text("RouterOS $installed → $latest. L’installation peut redémarrer le routeur et couper les connexions du site. Prévoyez une fenêtre de maintenance et un accès de secours.")
                Row(verticalAlignment = Alignment.Top) {
                    // The checkbox is the only way to enable the confirm button.
                    Checkbox(checked = backupConfirmed, onCheckedChange = { backupConfirmed = it })
                    Text("J’ai une sauvegarde récente et je peux intervenir si le site ne revient pas.")
                }
            } },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmInstall = false
                        busy = true
                        scope.launch {
                            // The dialog closes and busy is set before the launch, so nothing can
                            // be clicked twice. The finally block also clears latest, which forces
                            // a new check before another install.
                            try {
                                // The active router is checked once, outside the timeout, before
                                // the install command is sent.
                                if (repo.activeRouter?.id != router.id) error("Le site actif a changé. Installation annulée.")
                                withTimeout(30_000) { repo.sshRun("/system/package/update/install").getOrThrow() }
                                // Success only means the command returned, so status asks for the
                                // version to be checked once the site is back.
                                status = "Commande envoyée. Attendez le retour du site puis vérifiez sa version ; l’installation n’est pas encore confirmée."
                            } catch (_: TimeoutCancellationException) {
                                // A timeout here may simply mean the router is rebooting, so the
                                // message does not report a failure.
                                status = "Réponse interrompue. Le routeur peut redémarrer : vérifiez son état avant de relancer."
                            } catch (e: CancellationException) { throw e }
                            catch (e: Exception) { status = "Résultat non confirmé : ${e.message}. Vérifiez le routeur avant de relancer." }
                            finally { busy = false; latest = "" }
                        }
                    },
                    enabled = backupConfirmed && !busy
                ) { Text("Installer et redémarrer") }
            },
            dismissButton = { TextButton(onClick = { confirmInstall = false }) { Text("Annuler") } }
        )
    }
}
