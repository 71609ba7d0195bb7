/*
 * Drives RouterOS package updates and RouterBOARD firmware upgrades on the connected router, and
 * returns a RouterOsUpdateState snapshot from each operation. read builds that snapshot from
 * several router tables, and every other operation ends on it: checkForUpdates and setChannel read
 * again after their commands, download polls read every two seconds, and the reboot paths poll
 * read until the router answers. Each public method runs on Dispatchers.Default, and all but
 * backupBeforeUpdate call routerRepo.ensureConnected first. Failures come back inside a Result.
 * installAndWait and upgradeFirmwareAndWait share rebootAndWait and differ only in the trigger
 * lambda they pass.
 */
package com.obtelin.ticket.data.update

import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.data.routeros.MikrotikClient
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.datetime.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/**
 * Pilotage des mises à jour **RouterOS** via l'API : `/system/package/update`
 * (check, canal, download, install). Le routeur télécharge lui-même son image ; nous
 * suivons la progression par polling du champ `status`.
 *
 * Une sauvegarde de la configuration peut être faite avant la mise à jour ; l'installation
 * est détachée (le routeur redémarre, la connexion tombe) puis on attend le retour du routeur.
 */
class RouterOsUpdateService(
    private val client: MikrotikClient,
    private val routerRepo: RouterRepository,
) {
    suspend fun read(): Result<RouterOsUpdateState> = withContext(Dispatchers.Default) {
        runCatching {
            routerRepo.ensureConnected()
            // Only a failure of the update table aborts read, because its Result uses getOrThrow.
            // The resource, routerboard and package lookups fall back to an empty map or list, so
            // read still returns a state when those tables are missing.
            val u = client.listTable("/system/package/update").getOrThrow().firstOrNull() ?: emptyMap()
            // Asks for just these three fields, so res holds nothing beyond the version, board
            // name and architecture.
            val res = client.listTableFields("/system/resource", fields = listOf("version", "board-name", "architecture-name"))
                .getOrNull()?.firstOrNull() ?: emptyMap()
            val rb = client.listTable("/system/routerboard").getOrNull()?.firstOrNull() ?: emptyMap()
            val packages = client.listTable("/system/package").getOrNull().orEmpty().map {
                RouterPackage(
                    name = it["name"].orEmpty(),
                    version = it["version"].orEmpty(),
                    disabled = it["disabled"] == "true",
                    scheduled = it["scheduled"].orEmpty(),
                )
            }
            // For example, a blank installed-version with a resource version of "7.14 (stable)"
            // gives "7.14" through substringBefore(' '). boardName likewise falls back to the
            // routerboard model when board-name is absent or blank.
            RouterOsUpdateState(
                // Version installée d'après `/system/package/update` ; `/system/resource` sert de
                // repli si elle est absente ou vide.
                installedVersion = (u["installed-version"]?.takeIf { it.isNotBlank() }
                    ?: res["version"].orEmpty().substringBefore(' ')),
                latestVersion = u["latest-version"].orEmpty(),
                channel = u["channel"].orEmpty(),
                status = u["status"].orEmpty(),
                board = res["board-name"]?.ifBlank { null } ?: rb["model"].orEmpty(),
                architecture = res["architecture-name"].orEmpty(),
                currentFirmware = rb["current-firmware"].orEmpty(),
                upgradeFirmware = rb["upgrade-firmware"].orEmpty(),
                packages = packages,
            )
        }
    }

    /** Interroge les serveurs (`check-for-updates`), relit l'état. Long (max 45 s). */
    suspend fun checkForUpdates(): Result<RouterOsUpdateState> = withContext(Dispatchers.Default) {
        runCatching {
            routerRepo.ensureConnected()
            // On attend la fin de la vérification (au plus 45 s), puis on relit l'état.
            withTimeoutOrNull(45_000) { client.runCommand("/system/package/update/check-for-updates", emptyMap()) }
            // read returns its own Result, and getOrThrow turns its failure into this method's
            // failure.
            read().getOrThrow()
        }
    }

    /** Change le canal puis relance la vérification et relit l'état. */
    suspend fun setChannel(channel: String): Result<RouterOsUpdateState> = withContext(Dispatchers.Default) {
        runCatching {
            routerRepo.ensureConnected()
            // A failed set stops here, before any check. After a successful set, checkForUpdates
            // makes latestVersion reflect the new channel.
            client.runCommand("/system/package/update/set", mapOf("channel" to channel)).getOrThrow()
            checkForUpdates().getOrThrow()
        }
    }

    /**
     * Sauvegarde de sécurité de la configuration avant une mise à jour. Renvoie le nom de base
     * utilisé.
     */
    suspend fun backupBeforeUpdate(): Result<String> = withContext(Dispatchers.Default) {
        runCatching {
            // Uses local time in the system zone. Each part is zero-padded, so month 3 at 9:05
            // gives "03" and "0905". Two backups in the same minute get the same name.
            val now = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault())
            val name = "sauvegarde-avant-maj-${now.year}${now.monthNumber.toString().padStart(2, '0')}" +
                "${now.dayOfMonth.toString().padStart(2, '0')}-${now.hour.toString().padStart(2, '0')}${now.minute.toString().padStart(2, '0')}"
            routerRepo.backupConfig(name).getOrThrow()
            name
        }
    }

    /**
     * Lance le téléchargement de l'image (détaché) et **suit la progression** en relisant le
     * champ `status`. [onProgress] reçoit le pourcentage et le libellé brut. Termine quand le
     * téléchargement aboutit (ou au bout de 15 minutes).
     */
    suspend fun download(onProgress: (percent: Int?, label: String) -> Unit): Result<RouterOsUpdateState> =
        withContext(Dispatchers.Default) {
            runCatching {
                routerRepo.ensureConnected()
                // Detached, so the call returns at once; the download's progress is only observed
                // through the polling below.
                client.runDetached("/system/package/update/download", emptyMap()).getOrThrow()
                var last: RouterOsUpdateState? = null
                // 15 × 60 × 1000 = 900000 ms of polling at most.
                val deadline = Clock.System.now().toEpochMilliseconds() + 15 * 60 * 1000L
                while (Clock.System.now().toEpochMilliseconds() < deadline) {
                    delay(2000)
                    // A failed poll is skipped without counting as an error, and the loop keeps
                    // going until the deadline.
                    val st = read().getOrNull() ?: continue
                    last = st
                    onProgress(st.downloadPercent, st.status)
                    when {
                        st.downloaded -> return@runCatching st
                        // The match on "error" or "failed" ignores case, and the raw status
                        // becomes the exception message.
                        st.status.contains("error", true) || st.status.contains("failed", true) ->
                            error(st.status)
                    }
                }
                // At the deadline this returns the last successful poll even if it is not
                // downloaded, so callers must check downloaded. It fails only when no poll ever
                // succeeded.
                last ?: error("Le routeur ne répond plus pendant le téléchargement.")
            }
        }

    /**
     * Installe la mise à jour **détachée** (le routeur redémarre ; la connexion tombe), puis
     * attend le retour du routeur.
     */
    suspend fun installAndWait(onProgress: (String) -> Unit): Result<RouterOsUpdateState> = rebootAndWait(onProgress) {
        // Detached because the install reboots the router, and the connection drops before any
        // reply.
        client.runDetached("/system/package/update/install", emptyMap()).getOrThrow()
    }

    /**
     * Met à jour le **firmware de la carte** (RouterBOARD), puis redémarre en détaché et
     * attend le retour du routeur.
     */
    suspend fun upgradeFirmwareAndWait(onProgress: (String) -> Unit): Result<RouterOsUpdateState> = rebootAndWait(onProgress) {
        // The upgrade must complete before the reboot, which is detached because the connection
        // drops.
        client.runCommand("/system/routerboard/upgrade", emptyMap()).getOrThrow()
        delay(3_000) // court délai avant le redémarrage
        client.runDetached("/system/reboot", emptyMap()).getOrThrow()
    }

    /** Logique commune "redémarrage puis attente de reconnexion" (RouterOS ou firmware). */
    private suspend fun rebootAndWait(
        onProgress: (String) -> Unit,
        trigger: suspend () -> Unit,
    ): Result<RouterOsUpdateState> =
        withContext(Dispatchers.Default) {
            runCatching {
                routerRepo.ensureConnected()
                onProgress("Redémarrage du routeur…")
                // An exception from trigger fails the Result before any waiting starts.
                trigger()
                delay(20_000) // laisse le routeur redémarrer (la connexion tombe)
                // The reconnection loop is bounded to 360000 ms, six minutes, which comes after
                // the fixed 20 s pause; the error message below uses the same six minutes.
                withTimeoutOrNull(360_000) {
                    var attempt = 0
                    var back: RouterOsUpdateState? = null
                    // The label shows attempt × 5 seconds, so attempt 3 reads "15 s". That figure
                    // leaves out the initial 20 s and the time spent in activeReachable and read.
                    while (back == null) {
                        attempt++
                        onProgress("Attente du routeur (${attempt * 5} s)…")
                        // CancellationException is rethrown so that the timeout or a cancelled
                        // caller still ends the loop. Any other exception just counts as
                        // unreachable.
                        val reachable = try {
                            routerRepo.activeReachable()
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            false
                        }
                        if (reachable) {
                            // A reachable router whose read still fails leaves back null, so the
                            // loop waits 5 s and tries again.
                            back = read().getOrNull()
                        }
                        if (back == null) {
                            delay(5_000)
                        }
                    }
                    back
                } ?: error(
                    "Le routeur n'est pas revenu après 6 minutes. Vérifiez son alimentation, " +
                        "puis reconnectez-vous.",
                )
            }
        }

}
