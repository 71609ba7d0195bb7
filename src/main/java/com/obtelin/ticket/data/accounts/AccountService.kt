/*
 * Manages named hotspot accounts on a router through RouterOps, reading and writing user rows,
 * user profiles, schedulers and active sessions. list joins each user row with its profile row
 * into NamedAccount, and restores the spec from metadata that save wrote into the dedicated
 * profile comment with encode. save validates, upserts the dedicated profile and an optional FUP
 * twin, writes the user row, then replaces the end-date scheduler and rebuilds the shared FUP and
 * monthly-reset schedulers, which re-read the router. Device limits are enforced by on-login
 * scripts from deviceScript, not by this class at connection time.
 */
package com.obtelin.ticket.data.accounts

import com.obtelin.ticket.data.access.TempAccess
import com.obtelin.ticket.data.filter.SiteFilter
import com.obtelin.ticket.data.security.RouterOps
import com.obtelin.ticket.data.security.rows
import kotlinx.datetime.LocalDateTime

const val ACC_MARK = ""

const val ACC_PREFIX = ""

/**
 * Comptes nommés du hotspot :
 *
 *  - [list]  : agrège /ip/hotspot/user + sa rangée de profil en [NamedAccount].
 *  - [save]  : crée/met à jour le compte et son profil dédié (vitesse,
 *    appareils, script de contrôle appareil, profil FUP, échéance par scheduler).
 *  - [delete], [recharge], [setDisabled], [kick].
 *  - [refreshSchedulers] : reconstruit les planners globaux (FUP + remise à zéro).
 *
 * Le champ `comment` des profils dédiés porte les métadonnées du compte
 * (voir [encode]/[decode]).
 */
/** Ce que l'on fait des appareils retenus d'un compte. */
enum class LearnedAction { LOCK }

/**
 * Holds no state besides ops, and each method re-reads the rows it needs, so results always
 * reflect the router at call time.
 */
class AccountService(private val ops: RouterOps) {

    /**
     * Accepts both "true" and "yes"; any other value, including a missing key, counts as enabled.
     * list turns this flag into NamedAccount.expired.
     */
    private fun off(r: Map<String, String>): Boolean =
        r["disabled"] == "true" || r["disabled"] == "yes"

    // ── Lecture ───────────────────────────────────────────────────────────────

    /** Tous les comptes utilisateur retenus, triés par nom. */
    suspend fun list(): List<NamedAccount> {
        // Profiles are read once and indexed by name, so each user lookup is a map get; with
        // duplicate names, associateBy keeps the last row.
        val allProfiles = ops.rows("/ip/hotspot/user/profile")
        val profileByName = allProfiles.associateBy { it["name"].orEmpty() }

        return ops.rows("/ip/hotspot/user")
            .filter { u ->
                val c = u["comment"].orEmpty()
                // Keeps only rows that have a name, are not flagged default, and carry one of the
                // account markers in email, profile or comment.
                u["name"] != null
                    && u["default"] != "true"
                    && (u["email"] == ""
                        || u["profile"].orEmpty().startsWith("")
                        || c.startsWith("")
                        || c.startsWith(""))
            }
            .map { u ->
                val name = u["name"]!!
                val profileRef = u["profile"].orEmpty()
                val isOwn = profileRef.startsWith("")
                // The name with the twin suffix stripped is tried first, so a throttled user
                // sitting on the FUP twin still reads the metadata of its base dedicated profile.
                val rate0 = profileByName[profileRef.removeSuffix("")]
                    ?: profileByName[profileRef]

                // Compte sans profil dédié lisible : on lit les limites portées
                // par la rangée /ip/hotspot/user elle-même.
                val spec: AccountSpec = when {
                    // A spec is decoded only when the account owns a dedicated profile that was
                    // found; its comment, on-login and rate-limit rebuild the full spec.
                    isOwn && rate0 != null -> decode(
                        name,
                        u["password"].orEmpty(),
                        rate0["comment"].orEmpty(),
                        rate0["on-login"].orEmpty(),
                        rate0["rate-limit"].orEmpty(),
                    )
                    else -> {
                        val profileUptimeMin = (u["limit-uptime"].secs() ?: 0L) / 60
                        // Bytes become whole megabytes by integer division: 104857600 gives 100,
                        // 1500000 gives 1; zero or an unparsable value gives null.
                        val profileQuotaMb = u["limit-bytes-total"]?.toLongOrNull()
                            ?.takeIf { it > 0 }?.let { it / 1_048_576 }
                        // Fallback spec: the plan is the raw profile reference, the rate is left
                        // empty and every other field keeps its default.
                        AccountSpec(
                            name = name,
                            password = u["password"].orEmpty(),
                            plan = profileRef,
                            rate = "",
                            uptimeMinutes = profileUptimeMin.takeIf { it > 0 },
                            dataMb = profileQuotaMb,
                        )
                    }
                }

                // Date d'échéance relevée dans le commentaire du compte.
                val comment = u["comment"].orEmpty()
                // The end date is group 1 of the ISO pattern, tried on the full comment and then
                // on the comment with its prefix removed; null when neither matches.
                val isoStr = ISO.find(comment)?.groupValues?.get(1)
                    ?: ISO.find(comment.removePrefix(""))?.groupValues?.get(1)

                // expired comes from the router's disabled flag, while disabled is read from the
                // comment prefix, so they are two separate states. Missing byte counters count as
                // 0. learned is the comment text after the device marker, split on commas, keeping
                // only MAC-shaped entries; with no marker, substringAfter yields an empty string
                // and the list is empty.
                NamedAccount(
                    id = u[""].orEmpty(),
                    name = name,
                    password = u["password"].orEmpty(),
                    profile = profileRef,
                    comment = comment,
                    spec = spec,
                    uptime = u["uptime"].orEmpty(),
                    uptimeSeconds = u["uptime"].secs() ?: 0L,
                    bytes = (u["bytes-in"]?.toLongOrNull() ?: 0L) + (u["bytes-out"]?.toLongOrNull() ?: 0L),
                    expired = off(u),
                    expires = isoStr,
                    disabled = comment.startsWith(""),
                    throttled = profileRef.endsWith(""),
                    learned = comment.substringAfter("", "")
                        .split(',')
                        .map { it.trim() }
                        .filter { MAC.matches(it) },
                    own = isOwn,
                )
            }
            .sortedBy { it.name }
    }

    // ── Validation ────────────────────────────────────────────────────────────

    /** Vérifie la saisie d'un compte avant enregistrement ; lève IllegalArgumentException. */
    fun validate(s: AccountSpec, existing: NamedAccount?, taken: Collection<String>) {
        // Each require throws at the first failed check, so only one message surfaces at a time;
        // the name is checked trimmed, as save stores it.
        require(NAME.matches(s.name.trim())) {
            "identifiant invalide (2 à 40 caractères : lettres, chiffres, . _ - @)"
        }
        require(s.password.length > 0) { "mot de passe vide" }
        // A taken name passes only when it is the edited account's own name, so editing without
        // renaming works. taken holds every hotspot user, not only named accounts.
        require(s.name.trim() !in taken || existing?.name == s.name.trim()) {
            "" + s.name.trim() + ""
        }
        // A blank rate is valid and means the base plan's rate-limit is kept.
        require(validRate(s.rate)) { "vitesse invalide : ${s.rate}" }
        val gb = s.fupGb
        if (gb != null) {
            // Only checked when a FUP threshold is set: it must be positive and paired with a
            // non-blank valid reduced rate.
            require(gb > 0 && validRate(s.fupRate) && s.fupRate.isNotBlank()) {
                "FUP : seuil en Go et vitesse réduite (ex. 512k/1M)"
            }
        }
        if (s.deviceMode == DeviceMode.LIST) {
            val macs = s.macs
            // MACs are normalized before matching, so dash-separated lowercase input passes.
            require(macs.isNotEmpty() && macs.all { MAC.matches(normMac(it)) }) {
                "indiquez au moins une adresse MAC valide (AA:BB:CC:DD:EE:FF)"
            }
        }
        // Checked in every mode, even LIST, where save sizes shared-users from the MAC count
        // instead.
        require(s.devices in 1..20) { "appareils : 1 à 20" }
        val until = s.until
        if (until != null)
            require(Regex("").matches(until)) { "" }
        // Only requires a plan name here; save checks that the plan exists on the router.
        require(s.lifetime || s.plan.isNotBlank()) { "choisissez un forfait de base ou « à vie »" }
    }

    // ── Enregistrement ────────────────────────────────────────────────────────

    /** Crée ou met à jour un compte ; renvoie un résumé lisible. */
    suspend fun save(spec: AccountSpec, existing: NamedAccount? = null): String {
        // Normalizing before distinct merges "aa-bb-cc-dd-ee-ff" and "AA:BB:CC:DD:EE:FF" into one
        // entry.
        val s = spec.copy(
            name = spec.name.trim(),
            macs = spec.macs.map { normMac(it) }.distinct(),
        )
        val account = existing
        val allUsers = ops.rows("/ip/hotspot/user")
        validate(s, account, allUsers.mapNotNull { it["name"] })

        val allProfiles = ops.rows("/ip/hotspot/user/profile")
        // A named plan must exist or save aborts before writing anything; without a plan, the
        // router's default profile is the base, or an empty map if it has none.
        val base: Map<String, String> = if (s.plan.isNotBlank()) {
            allProfiles.firstOrNull { p -> p["name"] == s.plan }
                ?: error("forfait « ${s.plan} » introuvable sur le routeur")
        } else {
            allProfiles.firstOrNull { p -> p["name"] == "default" } ?: mapOf()
        }

        // Profil dédié au compte : vitesse, appareils, scripts et métadonnées
        // appartiennent au compte, pas à un profil partagé.
        val prof = profileOf(s.name)
        // Only PROFILE_KEYS with non-blank values are copied, so the base profile's name, id and
        // comment never reach the dedicated profile.
        val props: MutableMap<String, String> = PROFILE_KEYS.mapNotNull { k ->
            base[k]?.takeIf { it.isNotBlank() }?.let { k to it }
        }.toMap().toMutableMap()
        props["rate-limit"] = s.rate.trim().ifBlank { props["rate-limit"].orEmpty() }
        // LIST uses the MAC count, other modes the device count, clamped to 1..20: 25 MACs give
        // 20.
        props["shared-users"] =
            (if (s.deviceMode == DeviceMode.LIST) s.macs.size else s.devices).coerceIn(1, 20).toString()
        val lockScript = deviceScript(s)
        // A lifetime account drops the base on-login. Otherwise baseOnLogin cuts the base script
        // before any device script, so repeated saves do not stack device scripts.
        val baseLogin = if (s.lifetime) "" else baseOnLogin(base["on-login"].orEmpty())
        props["on-login"] = listOf(baseLogin, lockScript).filter(String::isNotBlank).joinToString("; ")
        // Set only when categories are blocked; otherwise any address-list copied from the base
        // stays.
        if (s.blocked.isNotEmpty()) props["address-list"] = addressListOf(s.name)
        props["comment"] = encode(s)
        // Upsert is done against the snapshot read above, so it must come before the user row that
        // points at this profile.
        upsertProfile(allProfiles, prof, props)

        // Profil jumeau de vitesse réduite (FUP) : créé ou mis à jour, sinon retiré.
        val fupProf = prof + ""
        // Without FUP any existing twin is removed; with FUP the twin gets the same properties but
        // the reduced rate and its own comment.
        if (s.fupGb == null) {
            allProfiles.firstOrNull { it["name"] == fupProf }
                ?.get("")?.let { id ->
                    ops.remove("/ip/hotspot/user/profile", id)
                }
        } else {
            upsertProfile(
                allProfiles,
                fupProf,
                props + mapOf("rate-limit" to s.fupRate.trim(), "comment" to "" + s.name),
            )
        }

        val now = clockIso()
        // Takes the first 10 characters of the clock string and turns dashes into dots; empty when
        // the clock cannot be read.
        val stamp = now?.substring(0, 10)?.replace("-", ".") ?: ""
        // The note is sanitized and cut to 30 characters before it goes into the comment.
        val noteEsc = s.note.replace(Regex(""), "").take(30)
        val prevComment = account?.comment.orEmpty()
        // A new account always gets a fresh stamped comment. An existing one is rewritten only on
        // the listed changes of lifetime status; otherwise its comment is kept, which also keeps
        // learned devices.
        val comment = when {
            account == null -> (if (s.lifetime) "" else "") + "$stamp-$noteEsc"
            s.lifetime && (ISO.containsMatchIn(prevComment)
                || prevComment.startsWith("")
                || prevComment.startsWith("")) -> "$stamp-$noteEsc"
            !s.lifetime && prevComment.startsWith("") -> "$stamp-$noteEsc"
            else -> prevComment
        }
        // Seul le mode FIRST conserve les appareils mémorisés dans le commentaire.
        val finalComment = if (s.deviceMode != DeviceMode.FIRST) comment.substringBefore("") else comment

        // Données du compte
        val uq = mutableMapOf<String, String>()
        uq["name"] = s.name
        uq["password"] = s.password
        uq["profile"] = prof
        uq["email"] = ""
        // Written as "0" when absent or not positive.
        uq["limit-uptime"] = s.uptimeMinutes?.takeIf { it > 0 }?.let { "$it" } ?: "0"
        // Megabytes back to bytes: 100 gives 104857600; "0" when absent.
        uq["limit-bytes-total"] = (s.dataMb?.takeIf { it > 0 }?.let { (it * 1_048_576).toString() } ?: "0")
        uq["mac-address"] = ""
        uq["comment"] = finalComment
        // The previous comment and expired flag decide whether the update also re-enables the
        // account.
        if (account != null && (account.expired || prevComment.startsWith(""))) {
            uq["disabled"] = ""
        }

        if (account != null) {
            // getOrThrow stops save before the profile cleanup and schedulers if the router
            // rejects the write.
            ops.set("/ip/hotspot/user", account.id, uq).getOrThrow()
            // After a rename the user row already points at the new profile, so dropProfiles finds
            // the old one unused and removes it.
            if (account.name != s.name && account.own)
                dropProfiles(account.name)
            // Active sessions are cut so the new profile and scripts apply at the next login.
            kick(account.name)
        } else {
            ops.add("/ip/hotspot/user", uq).getOrThrow()
        }

        // Runs after the user row is written, because refreshSchedulers reads user rows to decide
        // who gets the monthly reset and reads profiles to build FUP rules.
        setEnd(s.name, s.until, account?.name)
        refreshSchedulers()

        // Catégories de sites bloquées : liste d'adresses du compte ; un
        // changement de nom remplace l'ancienne liste.
        val sf = SiteFilter(ops)
        // The old list name is passed only when the account was renamed.
        sf.setScope(addressListOf(s.name), s.blocked, account?.takeIf { it.name != s.name }?.let { addressListOf(it.name) })

        val parts = ArrayList<String>()
        parts.add("compte « ${s.name}${if (account == null) "" else "modifié"} (${s.kind.label})")
        parts.add(if (s.lifetime) "" else "forfait ${s.plan}")
        s.until?.let { parts.add("jusqu'au $it") }
        val shownRate = s.rate.ifBlank { base["rate-limit"].orEmpty().ifBlank { "illimitée" } }
        parts.add("vitesse $shownRate")
        parts.add(
            when (s.deviceMode) {
                DeviceMode.LIST -> "${s.macs.size} appareil(s) précis"
                DeviceMode.FIRST -> "verrouillé sur ${s.devices} appareil(s)"
                else -> "${s.devices} appareil(s) en même temps"
            },
        )
        // trimNum shows 10.0 as "10" and 10.5 as "10.5".
        s.fupGb?.let { gb -> parts.add("${trimNum(gb)}${s.fupRate}") }
        if (s.monthlyReset) parts.add("remise à zéro le 1er du mois")
        if (s.blocked.isNotEmpty()) parts.add("${s.blocked.size} catégorie(s) de sites bloquée(s)")
        return parts.joinToString("")
    }

    /** Supprime un compte, son profil dédié, son échéance et son filtrage de sites. */
    suspend fun delete(a: NamedAccount): String {
        // Sessions are cut first; if removing the user fails, getOrThrow stops before profiles,
        // schedulers and filters are touched.
        kick(a.name)
        ops.remove("/ip/hotspot/user", a.id).getOrThrow()
        if (a.own) dropProfiles(a.name) // le profil -fup part avec le profil
        // A null end removes the account's end scheduler without adding a new one.
        setEnd(a.name, null, null)
        // When no accounts remain that need them, the shared schedulers are removed.
        refreshSchedulers()
        SiteFilter(ops).dropScope(addressListOf(a.name))
        return "compte « ${a.name} » supprimé"
    }

    /**
     * Recharge un compte : remise à zéro des compteurs, pleine vitesse rendue
     * s'il était bridé, appareils mémorisés oubliés sur demande
     * ([forgetDevices]) et réactivation s'il avait expiré.
     */
    suspend fun recharge(a: NamedAccount, forgetDevices: Boolean = false): String {
        // Counters are reset before any other change.
        ops.run("/ip/hotspot/user/reset-counters", mapOf("numbers" to a.id))
        val uq = mutableMapOf<String, String>()
        // A throttled account goes back to its base dedicated profile by stripping the twin
        // suffix.
        if (a.throttled) uq["profile"] = a.profile.removeSuffix("")
        if (forgetDevices && a.comment.contains(""))
            // Forgetting devices cuts the comment at the learned-devices marker.
            uq["comment"] = a.comment.substringBefore("")
        if (a.expired) {
            uq["disabled"] = ""
            val prefix = if (a.spec.lifetime) "" else ""
            val dateStamp = clockIso()?.substring(0, 10)?.replace("-", ".") ?: ""
            // For an expired account this comment overwrites the one set for forgotten devices,
            // and the new stamped comment also carries no learned list.
            uq["comment"] = prefix + dateStamp
        }
        // Written only when something changed; kick still always runs so the reset limits apply.
        if (uq.isNotEmpty()) ops.set("/ip/hotspot/user", a.id, uq).getOrThrow()
        kick(a.name)
        return "${a.name} » rechargé" + (if (a.throttled) " · pleine vitesse rendue" else "") +
            if (forgetDevices) " · appareils oubliés" else ""
    }

    /** Désactivation / réactivation rapide. */
    suspend fun setDisabled(a: NamedAccount, disabled: Boolean): String {
        // "yes" disables.
        ops.set("/ip/hotspot/user", a.id, mapOf("disabled" to if (disabled) "yes" else "")).getOrThrow()
        if (disabled) kick(a.name)
        return "${a.name}${if (disabled) "suspendu" else ""}"
    }

    /** Active un compte coupé par le routeur, coupe un compte actif. */
    suspend fun toggleActive(a: NamedAccount): String = setDisabled(a, !a.expired)

    /** Agit sur les appareils retenus : [LearnedAction.LOCK] limite le compte à ces appareils. */
    suspend fun learnedAction(a: NamedAccount, action: LearnedAction): String = when (action) {
        // Runs the full save pipeline in LIST mode with the learned MACs, so validate fails when
        // nothing has been learned.
        LearnedAction.LOCK -> save(a.spec.copy(deviceMode = DeviceMode.LIST, macs = a.learned), a)
    }

    /** Déconnecte les sessions actives du compte. */
    suspend fun kick(name: String) {
        // Every active session of that user is removed; the results of remove are not checked.
        for (ac in ops.rows("/ip/hotspot/active").filter { r -> r["user"] == name }) {
            ac[""]?.let { ops.remove("/ip/hotspot/active", it) }
        }
    }

    // ── Helpers privés ────────────────────────────────────────────────────────

    private suspend fun upsertProfile(allProfiles: List<Map<String, String>>, name: String, props: Map<String, String>) {
        // The id comes from the snapshot passed in, so a profile added after that snapshot is not
        // seen and would be added again.
        val id = allProfiles.firstOrNull { it["name"] == name }?.get("")
        if (id != null) ops.set("/ip/hotspot/user/profile", id, props).getOrThrow()
        else ops.add("/ip/hotspot/user/profile", props + ("name" to name)).getOrThrow()
    }

    /** Supprime un profil dédié (et son jumeau FUP) s'il n'est plus utilisé. */
    private suspend fun dropProfiles(name: String) {
        // Returns early when any user still references the dedicated profile or its twin, so a
        // shared profile is never removed.
        val prof = profileOf(name)
        if (ops.rows("/ip/hotspot/user").any { r ->
                r["profile"] == prof || r["profile"] == prof + ""
            }
        ) return
        for (p in ops.rows("/ip/hotspot/user/profile")
            .filter { r -> r["name"] == prof || r["name"] == prof + "" }) {
            p[""]?.let { ops.remove("/ip/hotspot/user/profile", it) }
        }
    }

    /** Date et heure du routeur (/system/clock), ou null si l'horloge est illisible. */
    private suspend fun clockIso(): String? {
        // Always returns "YYYY-MM-DD hh:mm:ss", whatever date style the router uses, since
        // formatRouterDate is called with false.
        val clock = ops.rows("/system/clock").firstOrNull() ?: return null
        val dt = TempAccess.parseRouterDateTime(clock["date"].orEmpty(), clock["time"].orEmpty())
            ?: return null
        return "${TempAccess.formatRouterDate(dt, false)} ${TempAccess.formatRouterTime(dt)}"
    }

    /**
     * Fixe (ou retire) l'échéance d'un compte via un scheduler système :
     * à la date de fin il désactive le compte, coupe ses sessions puis se
     * supprime lui-même.
     */
    private suspend fun setEnd(name: String, until: String?, oldName: String?) {
        val es = endSchedOf(name)
        // Schedulers under both the new and the old name are removed first, so repeated saves do
        // not duplicate them and renames leave no orphan behind.
        val stale = setOfNotNull(es, oldName?.let { endSchedOf(it) })
        for (sc in ops.rows("/system/scheduler").filter { r -> r["name"] in stale }) {
            sc[""]?.let { ops.remove("/system/scheduler", it) }
        }
        if (until == null) return
        val clock = ops.rows("/system/clock").firstOrNull()
        // The router's date style is read from a '/' in its clock date; with no clock row, the
        // dashed style is used.
        val mmm = (clock?.get("date") ?: "").contains('/')
        val parts = until.split(*charArrayOf()).map { it.toInt() }
        // The first three parts are read as year, month and day, with the time at midnight; a bad
        // value throws from toInt or from LocalDateTime.
        val d = LocalDateTime(parts[0], parts[1], parts[2], 0, 0, 0)
        val date = TempAccess.formatRouterDate(d, mmm)
        // The one-shot disables the user, removes its sessions while ignoring errors, logs, then
        // removes itself.
        ops.add(
            "/system/scheduler",
            mapOf(
                "name" to es,
                "start-date" to date,
                "start-time" to "",
                "interval" to "",
                "on-event" to "/ip hotspot user disable [find name=\"$name\"]; " +
                    ":do {/ip hotspot active remove [find user=\"$name\"]} on-error={}; " +
                    ":log info \"obtelin: fin de l'acces $name\"; " +
                    "/system scheduler remove [find name=\"${endSchedOf(name)}\"]",
                "comment" to "ObteLin : fin de l'accès du compte $name",
            ),
        ).getOrThrow()
    }

    /** Reconstruit les planners globaux (FUP + remise à zéro mensuelle). */
    suspend fun refreshSchedulers() {
        val allProfiles = ops.rows("/ip/hotspot/user/profile")
        data class FupRow(val prof: String, val spec: AccountSpec)

        // Only dedicated base profiles are kept, never twins; their specs are decoded from the
        // comment alone, which is all fupGb and monthlyReset need.
        val fupRows = allProfiles.mapNotNull { p ->
            val nm = p["name"].orEmpty()
            if (!nm.startsWith("") || nm.endsWith("")) {
                return@mapNotNull null
            }
            FupRow(
                prof = nm,
                spec = decode("", "", p["comment"].orEmpty(), "", ""),
            )
        }

        val fupRules: MutableMap<String, Long> = mutableMapOf()
        for (f in fupRows) {
            val gb = f.spec.fupGb ?: continue
            // Gigabytes to bytes, truncated: 1.5 gives 1610612736.
            fupRules[f.prof] = (gb * 1_073_741_824).toLong()
        }

        val users = ops.rows("/ip/hotspot/user")
        val resetUsers = users
            .filter { u -> fupRows.any { f -> f.spec.monthlyReset && (u["profile"] == f.prof || u["profile"] == f.prof + "") } }
        val resetNames = resetUsers.mapNotNull { it["name"] }

        // Scheduler rows are read once; put looks ids up in this snapshot.
        val schedulers = ops.rows("/system/scheduler")

        suspend fun put(name: String, source: String?, interval: String, startTime: String, comment: String) {
            val id = schedulers.firstOrNull { it["name"] == name }?.get("")
            // A null source means the scheduler is no longer needed, and any existing one is
            // removed.
            if (source == null) {
                id?.let { ops.remove("/system/scheduler", it) }
                return
            }
            val props = mapOf("interval" to interval, "on-event" to source, "comment" to comment, "disabled" to "")
            if (id != null) {
                ops.set("/system/scheduler", id, props).getOrThrow()
            } else {
                // start-time is set only when the scheduler is created; updates keep the existing
                // start.
                ops.add("/system/scheduler", props + mapOf("name" to name, "start-time" to startTime)).getOrThrow()
            }
        }

        val fupSrc = if (fupRules.isEmpty()) null else fupScript(fupRules)
        // The FUP scheduler starts at startup and is dropped when no profile has a FUP threshold.
        put(FUP_SCHED, fupSrc, "", "startup", "ObteLin : FUP des comptes nommés")
        // The monthly scheduler is kept only while at least one account asks for a reset.
        val monthSrc = if (resetNames.isEmpty()) null else monthScript(resetNames)
        put(MONTH_SCHED, monthSrc, "", "", "ObteLin : remise à zéro mensuelle des comptes")
    }

    /** Durée RouterOS en secondes (forme h:m:s et/ou unités), null si vide ou illisible. */
    private fun String?.secs(): Long? {
        val v = this?.trim().orEmpty()
        // Blank input gives null, which is distinct from a parsed zero.
        if (v.isBlank()) return null
        var seconds = 0L
        var found = false
        Regex("").find(v)?.let { m ->
            seconds += m.groupValues[1].toLong() * 3600 +
                m.groupValues[2].toLong() * 60 +
                m.groupValues[3].toLong()
            found = true
        }
        for (m in Regex("").findAll(v.replace(Regex(""), ""))) {
            // The multipliers are the seconds in a week, day, hour and minute; any other unit
            // counts as seconds.
            seconds += m.groupValues[1].toLong() * when (m.groupValues[2]) {
                "" -> 604_800; "" -> 86_400; "" -> 3600; "" -> 60; else -> 1
            }
            found = true
        }
        // Both the h:m:s form and the unit form add to the same total; null only when neither
        // matched.
        return if (found) seconds else null
    }

    companion object {
        const val FUP_SCHED = ""
        const val MONTH_SCHED = ""

        /** Nom du profil dédié au compte */
        fun profileOf(name: String): String =
            "" + name.replace(Regex(""), "-").take(40)

        /** Liste d'adresses des sites bloqués du compte */
        fun addressListOf(name: String): String =
            "" + name.replace(Regex(""), "-").take(40)

        /** Nom du scheduler d'échéance du compte */
        fun endSchedOf(name: String): String =
            "" + name.replace(Regex(""), "-").take(40)

        /**
         * Blank is valid, meaning no rate of its own.
         */
        fun validRate(r: String): Boolean = r.isBlank() || RATE.matches(r.trim())

        /** Adresse MAC en majuscules, séparateur « : » */
        fun normMac(m: String): String = m.trim().uppercase().replace('-', ':')

        // ── encode/decode du commentaire de profil ────────────────────────────

        fun encode(s: AccountSpec): String {
            // Builds space-separated key=value pairs that decode reads back; a blank plan is
            // written as "-".
            var c = "ObteLin compte ${s.name} base=${s.plan.ifBlank { "-" }}" +
                "" + s.kind.name + "" + s.deviceMode.name + "" + s.devices
            if (s.lifetime) c += ""
            s.until?.let { c += "" + it }
            val fupGb = s.fupGb
            // FUP is stored as threshold:rate, for example "10:512k/1M".
            if (fupGb != null) c += "" + trimNum(fupGb) + ":" + s.fupRate
            if (s.monthlyReset) c += " mois=1"
            // Categories are sorted, so the same set always encodes to the same text.
            if (s.blocked.isNotEmpty()) c += "" + s.blocked.sorted().joinToString(".")
            s.uptimeMinutes?.let { c += "" + it }
            s.dataMb?.let { c += "" + it }
            return c
        }

        private fun trimNum(d: Double): String {
            val l = d.toLong()
            // Whole numbers drop the ".0": 10.0 gives "10", while 2.5 stays "2.5".
            return if (d == l.toDouble()) l.toString() else d.toString()
        }

        /**
         * Missing keys fall back to defaults: kind CLIENT, device count 1, mode SIMULTANEOUS, no
         * plan.
         */
        fun decode(
            name: String,
            password: String,
            comment: String,
            onLogin: String,
            rate: String,
        ): AccountSpec {
            fun value(key: String): String? =
                Regex("(?:^| )" + key + "").find(comment)?.groupValues?.get(1)

            val fup = value("")
            val k = value("")
            val kind = k?.let { kk -> AccountKind.entries.firstOrNull { it.name == kk } }
                ?: AccountKind.CLIENT

            // "-" is read back as no plan.
            val plan = value("base").let { if (it == null || it == "-") null else it }.orEmpty()
            val lifetime = value("") == "1"
            val until = value("")
            val devices = value("")?.toIntOrNull() ?: 1

            val a = value("")
            val mode = a?.let { dm -> DeviceMode.entries.firstOrNull { it.name == dm } }
                ?: DeviceMode.SIMULTANEOUS

            // Adresses autorisées, relues dans le script on-login du profil.
            val allowMatch = Regex(":local allow \"([^\"]*)\"").find(onLogin)
            // MACs are recovered from the allow list in the on-login script, not from the comment.
            val macs = allowMatch?.groupValues?.get(1)
                ?.split(',')?.map { it.trim() }?.filter(String::isNotBlank)
                ?: emptyList()

            val uptimeMinutes = value("")?.toLongOrNull()
            val dataMb = value("")?.toLongOrNull()

            var fupGb: Double? = null
            var fupRate = ""
            if (fup != null) {
                // Split at the first colon: "10:512k/1M" gives 10.0 and "512k/1M"; an unreadable
                // threshold gives null.
                val parts = fup.split(':', limit = 2)
                fupGb = parts[0].toDoubleOrNull()
                fupRate = parts.getOrElse(1) { "" }.ifBlank { "" }
            }

            return AccountSpec(
                name = name,
                password = password,
                kind = kind,
                plan = plan,
                lifetime = lifetime,
                until = until,
                rate = rate,
                devices = devices,
                deviceMode = mode,
                macs = macs,
                uptimeMinutes = uptimeMinutes,
                dataMb = dataMb,
                fupGb = fupGb,
                fupRate = fupRate,
                monthlyReset = value("mois") == "1",
                blocked = value("")?.split(*charArrayOf())?.filter(String::isNotBlank)?.toSet().orEmpty(),
            )
        }

        // ── Scripts de contrôle appareil ──────────────────────────────────────

        /** Script on-login qui limite les appareils selon le mode du compte. */
        fun deviceScript(s: AccountSpec): String {
            return when (s.deviceMode) {
                // No script: the device limit rests only on shared-users.
                DeviceMode.SIMULTANEOUS -> ""
                // The script removes the session of any MAC that is not in the allow list and logs
                // the refusal.
                DeviceMode.LIST -> "{:local mac \u00a4\"mac-address\"; :local allow \"" +
                    s.macs.joinToString(",") { normMac(it) } +
                    "\"; :if ([:typeof [:find \u00a4allow \u00a4mac]] != \"num\") do={:do {/ip hotspot active remove [find where user=\"\u00a4user\" and mac-address=\u00a4mac]} on-error={}; :log info (\"jpc-lock: appareil non autorise \" . \u00a4mac . \" pour \u00a4user\")}}"
                DeviceMode.FIRST -> {
                    // The script appends each new MAC to the user's comment after " m:" until n
                    // are recorded, and refuses any further new MAC.
                    val n = s.devices.coerceIn(1, 20)
                    "{:local mac \u00a4\"mac-address\"; :local id [/ip hotspot user find where name=\"\u00a4user\"]; :local c [/ip hotspot user get \u00a4id comment]; :if ([:typeof [:find \u00a4c \u00a4mac]] != \"num\") do={:local p [:find \u00a4c \" m:\"]; :local n 0; :if ([:typeof \u00a4p] = \"num\") do={:set n [:len [:toarray [:pick \u00a4c (\u00a4p + 3) [:len \u00a4c]]]]}; :if (\u00a4n < " +
                        n +
                        ") do={:if (\u00a4n = 0) do={/ip hotspot user set \u00a4id comment=(\u00a4c . \" m:\" . \u00a4mac)} else={/ip hotspot user set \u00a4id comment=(\u00a4c . \",\" . \u00a4mac)}} else={:do {/ip hotspot active remove [find where user=\"\u00a4user\" and mac-address=\u00a4mac]} on-error={}; :log info (\"jpc-lock: appareil refuse \" . \u00a4mac . \" pour \u00a4user\")}}}"
                }
            }.replace("", "$")
        }

        /** Partie du on-login du forfait de base qui précède le script appareil. */
        fun baseOnLogin(onLogin: String): String {
            // The cut is made at the earliest device-script start; with none present, the whole
            // on-login is returned.
            val idx = listOf("; {:local mac", "; [:local mac")
                .map { onLogin.indexOf(it) }
                .filter { it >= 0 }
                .minOrNull()
                ?: return onLogin
            return onLogin.substring(0, idx)
        }

        // ── Scripts des planners ──────────────────────────────────────────────

        fun fupScript(rules: Map<String, Long>): String =
            (":local rules {" +
                rules.entries.joinToString(";") { (k, v) -> "\"$k\"=$v" } +
                "}; :foreach a in=[/ip hotspot active find] do={:local n [/ip hotspot active get \u00a4a user]; :local u [/ip hotspot user find where name=\u00a4n]; :if ([:len \u00a4u] > 0) do={:local p [/ip hotspot user get \u00a4u profile]; :local q (\u00a4rules->\u00a4p); :if ([:typeof \u00a4q] = \"num\") do={:local b ([/ip hotspot user get \u00a4u bytes-in] + [/ip hotspot user get \u00a4u bytes-out] + [/ip hotspot active get \u00a4a bytes-in] + [/ip hotspot active get \u00a4a bytes-out]); :if (\u00a4b >= \u00a4q) do={/ip hotspot user set \u00a4u profile=(\u00a4p . \"-fup\"); /ip hotspot active remove \u00a4a; :log info (\"jpc-fup: \" . \u00a4n . \" vitesse reduite\")}}}}"
            ).replace("", "$")

        /**
         * The day is read from characters 4 to 6, or 8 to 10 when character 4 is '-'. On day "01"
         * each listed user's counters are reset and a "-fup" profile is switched back to its base.
         */
        fun monthScript(names: List<String>): String =
            (":local d [/system clock get date]; :local day [:pick \u00a4d 4 6]; :if ([:pick \u00a4d 4] = \"-\") do={:set day [:pick \u00a4d 8 10]}; :if (\u00a4day = \"01\") do={:foreach n in={" +
                names.joinToString(";") { "\"$it\"" } +
                "} do={:local u [/ip hotspot user find where name=\u00a4n]; :if ([:len \u00a4u] > 0) do={/ip hotspot user reset-counters \u00a4u; :local p [/ip hotspot user get \u00a4u profile]; :local l [:len \u00a4p]; :if (\u00a4l > 4 and [:pick \u00a4p (\u00a4l - 4) \u00a4l] = \"-fup\") do={/ip hotspot user set \u00a4u profile=[:pick \u00a4p 0 (\u00a4l - 4)]}; :log info (\"jpc-mois: \" . \u00a4n . \" remis a zero\")}}}"
            ).replace("", "$")

        private val NAME = Regex("")
        private val RATE = Regex("")
        private val MAC = Regex("")

        /** Propriétés du forfait de base reprises dans le profil dédié. */
        private val PROFILE_KEYS = listOf(
            "idle-timeout", "keepalive-timeout", "status-autorefresh", "shared-users",
            "rate-limit", "add-mac-cookie", "mac-cookie-timeout", "address-list",
            "transparent-proxy", "on-login", "on-logout", "parent-queue", "open-status-page",
            "session-timeout", "address-pool", "incoming-filter", "outgoing-filter",
        )

        private val ISO = Regex("")
    }
}
