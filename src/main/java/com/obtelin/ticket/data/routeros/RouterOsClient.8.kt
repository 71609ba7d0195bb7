/*
 * Drives a router through its REST paths, reading rows as string maps and writing changes as JSON
 * objects, and wraps each public operation in runCatching so that failures come back as a failed
 * Result instead of throwing. enableRouterExpiry reads the hotspot profiles, installs the on-login
 * script on the named profile, creates or updates one guard scheduler, and then deletes the
 * per-profile schedulers. The other methods set the router identity and turn service rows into
 * RouterService values.
 */
package com.obtelin.ticket.data.routeros

import com.obtelin.ticket.domain.model.RouterService
import io.ktor.client.HttpClient
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class RouterOsClient(
    private val creds: RouterCreds,
    private val client: HttpClient
) : MikrotikClient {

    /**
     * Exécute une étape du provisionnement et consigne dans la liste son succès ou son échec
     * (avec le message de l'erreur).
     */
    private suspend fun MutableList<String>.provisionHotspotStep(
        name: String, block: suspend () -> Unit,
    ) {
        // Any exception from the step, including a failed request, is caught and recorded, so the
        // steps after it still run.
        runCatching { block() }
            .onSuccess { add("✓ $name") }
            .onFailure { add("✗ $name — ${it.message}") }
    }

    override suspend fun enableRouterExpiry(profileName: String, validity: String,
        price: String, sellingPrice: String, lockUser: Boolean,
        notice: Boolean, retentionDays: Int): Result<Unit> = runCatching {
        val profs = getRows("/rest/ip/hotspot/user/profile")
        val currentProfile = profs.firstOrNull { it["name"] == profileName }
        val id = currentProfile?.get(".id")
        // A missing profile, or a profile row without an .id, ends the call here as a failed
        // Result, before anything is written.
        if (currentProfile == null || id == null) throw IllegalStateException("Profil $profileName introuvable sur le routeur")
        // A missing or non-numeric shared-users value falls back to 1, so "abc" gives 1.
        val sharedUsers = currentProfile["shared-users"]?.toIntOrNull() ?: 1
        // Installe le script on-login sur le profil.
        patchSet("/rest/ip/hotspot/user/profile", id, buildJsonObject {
            put("on-login", MikrotikScripts.onLogin(validity, price, sellingPrice, lockUser, notice, sharedUsers))
        })

        // Scheduler de garde (toutes les minutes) : créé s'il manque, sinon mis à jour selon la rétention.
        val guardScript = MikrotikScripts.guard(retentionDays)
        val guardComment = MikrotikScripts.guardComment(retentionDays)
        val scheds = getRows("/rest/system/scheduler")
        val guard = scheds.firstOrNull { it["name"] == "jpc-guard" }
        val guardId = guard?.get(".id")
        // Only the first row named jpc-guard is considered, and a matching row without an .id
        // leads to adding a new scheduler.
        if (guard != null && guardId != null) {
            // Réappliquer uniquement au changement ou si la garde est désactivée.
            val current = guard["comment"] == guardComment && guard["disabled"] != "true"
                    && guard["on-event"] == guardScript
            if (!current) patchSet("/rest/system/scheduler", guardId, buildJsonObject {
                put("interval", "1m")
                put("on-event", guardScript)
                put("comment", guardComment)
                put("disabled", "false")
            })
        } else {
            putAdd("/rest/system/scheduler", buildJsonObject {
                put("name", "jpc-guard")
                put("start-time", "startup")
                put("interval", "1m")
                put("on-event", guardScript)
                put("comment", guardComment)
            })
        }

        // Supprime les anciens schedulers ponctuels (exp-<profil>) ; les échecs de suppression sont ignorés.
        for (d in scheds.filter { it["name"] == "exp-$profileName" }) {
            // The deletion has its own runCatching, so a failed deletion does not turn the whole
            // result into a failure.
            d[".id"]?.let { runCatching { deleteId("/rest/system/scheduler", it) } }
        }
    }

    override suspend fun setIdentity(name: String): Result<Unit> = runCatching {
        postSet("/rest/system/identity", buildJsonObject { put("name", name) })
    }

    override suspend fun listServices(): Result<List<RouterService>> = runCatching {
        // Absent fields become empty strings, and only the exact value "true" marks a service as
        // disabled.
        getRows("/rest/ip/service").map {
            RouterService(
                id = it[".id"].orEmpty(),
                name = it["name"].orEmpty(),
                port = it["port"].orEmpty(),
                disabled = it["disabled"] == "true",
            )
        }
    }
}
