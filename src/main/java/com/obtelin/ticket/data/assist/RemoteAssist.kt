/*
 * Manages temporary assistance accounts on a router through RouterOps. open first realigns the
 * role's group policy. It then reads the router clock and adds a one-shot scheduler whose script
 * logs the user out, deletes the account and removes itself. Only after that does it create the
 * user, and it deletes the scheduler again if that creation fails. grants joins the user,
 * scheduler and active-session tables by name, revoke does the same cleanup at once, and logins
 * lists the open sessions. Accounts and their schedulers are linked only by the PREFIX naming
 * scheme that schedulerName builds.
 */
package com.obtelin.ticket.data.assist

import com.obtelin.ticket.data.access.TempAccess
import com.obtelin.ticket.data.security.RouterOps
import com.obtelin.ticket.data.security.rows
import com.obtelin.ticket.platform.secureRandomIndex

/**
 * Accès temporaires pour un tiers : ouverture avec fermeture programmée
 * sur le routeur, liste des accès, révocation. Le mot de passe n'est pas
 * conservé ici : il n'est rendu qu'une fois, dans [AssistPass].
 */
class RemoteAssist(private val ops: RouterOps) {

    /** Crée ou réaligne le groupe du rôle. Politique construite par
     *  SOUSTRACTION depuis `full` : tout droit hors du rôle est nié
     *  (`!ftp`), où qu'il se trouve dans la ligne. */
    private suspend fun ensureGroup(role: AssistRole) {
        // Both lookups below read this one listing, so the full policy and the role's existing
        // group come from the same snapshot.
        val groups = ops.rows("/user/group")
        // If there is no full group or no policy, this gives an empty string, which policy
        // replaces with its built-in list of rights.
        val base = groups.firstOrNull { it["name"] == "full" }?.get("policy").orEmpty()
        val fields = mapOf(
            "policy" to policy(role, base),
            "comment" to "ObteLin : ${role.label}",
        )
        val group = groups.firstOrNull { it["name"] == role.group }
        // An existing group that has no .id takes the add branch, like a missing group.
        if (group?.get(".id") != null) {
            // Durcissement réaligné à chaque ouverture, pas seulement
            // à la création.
            ops.set("/user/group", group[".id"]!!, fields).getOrThrow()
        } else {
            ops.add("/user/group", fields + ("name" to role.group)).getOrThrow()
        }
    }

    /** Ouvre un accès [role] de [minutes] minutes. [note] : texte libre
     *  optionnel, stocké dans le commentaire de l'utilisateur (visible
     *  dans [AssistGrant.comment]), réduit aux caractères sûrs pour
     *  RouterOS ([A-Za-z0-9 _.,'@()-], 40 max). */
    suspend fun open(role: AssistRole, minutes: Int, note: String = ""): AssistPass {
        // Accepts from 5 minutes up to 7 × 24 × 60 = 10080 minutes, which is one week.
        require(minutes in 5..7 * 24 * 60) { "durée invalide" }

        // Horloge du ROUTEUR : c'est elle qui déclenchera la fermeture.
        val clock = ops.rows("/system/clock").firstOrNull().orEmpty()

        // Names are drawn until one is free, so clashing with any existing account, assistance or
        // not, only triggers another draw.
        val existing = ops.rows("/user").mapNotNull { it["name"] }.toSet()
        var user: String
        do {
            // secureRandomIndex also serves as an index into ALPHA, so it stays below its bound,
            // giving four-digit names from jpc-aide-1000 to jpc-aide-9999.
            user = PREFIX + (secureRandomIndex(9000) + 1000)
        } while (user in existing)

        // An unreadable clock aborts the call before anything is written on the router.
        val now = TempAccess.parseRouterDateTime(clock["date"].orEmpty(), clock["time"].orEmpty())
            ?: error("horloge du routeur illisible : impossible de programmer la fermeture automatique")
        val closeAt = TempAccess.plusMinutes(now, minutes)
        // The date is written in slash form only when the router's own date contains a slash, so
        // the scheduler gets the format the router shows.
        val rdate = TempAccess.formatRouterDate(closeAt, clock["date"].orEmpty().contains('/'))
        val rtime = TempAccess.formatRouterTime(closeAt)

        // An interval of 0s makes the scheduler fire once, at the start date and time.
        val schedule = mapOf(
            "start-date" to rdate,
            "start-time" to rtime,
            "interval" to "0s",
        )

        // Groupe + scheduler AVANT l'utilisateur : si ce dernier
        // échoue, on n'a laissé aucun compte ouvert sans chrono.
        ensureGroup(role)

        val password = random(10)
        // Disallowed characters are stripped before truncation, so "Ré-seau #2" becomes "R-seau
        // 2".
        val cleanNote = note.replace(Regex("[^A-Za-z0-9 _.,'@()-]"), "").take(40)

        ops.add(
            "/system/scheduler",
            schedule + mapOf(
                "name" to schedulerName(user),
                // Fermeture : déconnexion des sessions ouvertes, suppression
                // du compte puis du chrono lui-même.
                "on-event" to closeScript(user),
                "comment" to "ObteLin : fin de l'assistance $user",
            ),
        ).getOrThrow()

        val accountOutcome = ops.add(
            "/user",
            mapOf(
                "name" to user, "password" to password,
                "group" to role.group,
                "comment" to "ObteLin assistance" +
                    if (cleanNote.isNotBlank()) " : $cleanNote" else "",
            ),
        )
        // After the scheduler is removed by name, getOrThrow rethrows the original
        // account-creation failure to the caller.
        accountOutcome.onFailure {
            // Compte absent : inutile de laisser le chrono seul à « terminer »
            // un accès qui n'existe pas ; les échecs de ce nettoyage sont ignorés.
            ops.rows("/system/scheduler").filter { it["name"] == schedulerName(user) }
                .forEach { e -> e[".id"]?.let { ops.remove("/system/scheduler", it) } }
        }.getOrThrow()

        // closesAt repeats the router-formatted date and time, so it is expressed in router time.
        return AssistPass(
            user = user, password = password, role = role,
            minutes = minutes,
            closesAt = "${schedule["start-date"]} ${schedule["start-time"]}",
        )
    }

    /** Accès d'assistance existants, avec leur fermeture programmée et
     *  le nombre de sessions en cours. */
    suspend fun grants(): List<AssistGrant> {
        val schedulers = ops.rows("/system/scheduler")
        val active = ops.rows("/user/active")
        // Counts sessions per user name; rows without a name are counted under the empty string,
        // which no assistance user matches.
        val onlineCount = active.groupingBy { it["name"] ?: "" }.eachCount()
        return ops.rows("/user")
            .filter { (it["name"] ?: "").startsWith(PREFIX) }
            .map { u ->
                val name = u["name"] ?: ""
                // Matching uses only the derived scheduler name; a user whose scheduler is gone
                // shows "sans fermeture programmée".
                val sched = schedulers.firstOrNull { it["name"] == schedulerName(name) }
                AssistGrant(
                    user = name,
                    role = AssistRole.entries.firstOrNull { it.group == u["group"] },
                    closesAt = sched?.let { "${it["start-date"].orEmpty()} ${it["start-time"].orEmpty()}".trim() }
                        ?: "sans fermeture programmée",
                    note = u["comment"].orEmpty().substringAfter("ObteLin assistance", "").removePrefix(" : "),
                    online = onlineCount[name] ?: 0,
                )
            }
    }

    /** RÉVOQUE un accès d'assistance : logout des sessions + suppression
     *  du compte + du chrono. Limité aux comptes d'assistance. */
    suspend fun revoke(user: String): String {
        // Only the name prefix is checked; an unknown name matches no rows and still returns the
        // closed message.
        require(user.startsWith(PREFIX)) { "seuls les accès d'assistance peuvent être révoqués ici" }
        // runCatching swallows logout failures, so the account is still removed even when a
        // session cannot be ended.
        ops.rows("/user/active").filter { it["name"] == user }.forEach { s ->
            s[".id"]?.let { id ->
                runCatching { ops.run("/user/active/request-logout", mapOf("numbers" to id)) }
            }
        }
        // A failed account deletion is thrown before the scheduler step, so the scheduler stays in
        // place; the scheduler removal results below are not checked.
        ops.rows("/user").filter { it["name"] == user }
            .forEach { u -> u[".id"]?.let { ops.remove("/user", it).getOrThrow() } }
        ops.rows("/system/scheduler").filter { it["name"] == schedulerName(user) }
            .forEach { s -> s[".id"]?.let { ops.remove("/system/scheduler", it) } }
        return "accès $user fermé"
    }

    /** Sessions actuellement ouvertes sur le routeur. Lecture seule. */
    suspend fun logins(): List<AdminLogin> = ops.rows("/user/active").map {
        AdminLogin(
            name = it["name"] ?: "",
            address = it["address"] ?: "",
            via = it["via"] ?: "",
            since = it["when"] ?: "",
        )
    }

    /**
     * Naming, script and policy helpers used by the methods above and callable without an
     * instance.
     */
    companion object {
        const val PREFIX = "jpc-aide-"
        private const val ALPHA = "abcdefghjkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789"

        /** Durées proposées (minutes, libellé). */
        val DURATIONS = listOf(30 to "30 min", 60 to "1 h", 240 to "4 h", 1440 to "24 h")

        /**
         * "jpc-aide-1234" gives "jpc-aide-fin-1234"; the prefix is stripped from the user name
         * first so it is not repeated.
         */
        fun schedulerName(user: String): String = PREFIX + "fin-" + user.removePrefix(PREFIX)
        /**
         * The script finds items by name rather than by .id, and the logout is wrapped in on-error
         * so a user with no open session is still removed.
         */
        fun closeScript(user: String): String =
            ":do { /user active request-logout [find name=\"$user\"] } on-error={}; " +
                "/user remove [find name=\"$user\"]; :log info \"obtelin: assistance $user terminee\"; " +
                "/system scheduler remove [find name=\"${schedulerName(user)}\"]"

        /** Politique du groupe d'un rôle à partir de celle du groupe `full`
         *  (liste complète par défaut s'il n'y en a pas) : droits du rôle
         *  d'abord, puis tous les autres niés. */
        fun policy(role: AssistRole, fullPolicy: String): String {
            // Each "!" is removed, so a right that is denied in full is still named and then
            // granted or negated for this role.
            val base = fullPolicy.split(',').map { it.trim().removePrefix("!") }
                .filter { it.isNotBlank() }
                .ifEmpty { listOf("local", "telnet", "ssh", "ftp", "reboot", "read", "write", "policy",
                    "test", "winbox", "password", "web", "sniff", "sensitive", "api", "romon") }
            // Only rights present in base can be granted; an allow entry missing from full's list
            // is dropped.
            val own = base.filter { it in role.allow }
            val neg = base.filter { it !in role.allow }
            // With full "local,!telnet,ssh" and a role allowing ssh, base is local, telnet, ssh
            // and the result is "ssh,!local,!telnet".
            return (own + neg.map { "!$it" }).joinToString(",")
        }

        /**
         * Draws n characters independently from ALPHA, which has no i, l, o, I, O, 0 or 1.
         */
        private fun random(n: Int): String = CharArray(n) { ALPHA[secureRandomIndex(ALPHA.length)] }.concatToString()

        /**
         * Builds the text handed to the third party, including the password in clear; each address
         * pair is printed as "label : address".
         */
        fun shareText(identity: String, p: AssistPass, addresses: List<Pair<String, String>>): String = buildString {
            appendLine("Accès d'assistance ObteLin — routeur « ${identity} »")
            appendLine("Rôle : ${p.role.label}")
            appendLine("Identifiant : ${p.user}")
            appendLine("Mot de passe : ${p.password}")
            addresses.forEach { (label, addr) -> appendLine("$label : $addr") }
            appendLine("Valable jusqu'à ${p.closesAt} (heure du routeur), puis supprimé automatiquement.")
        }
    }
}
