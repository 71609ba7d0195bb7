package com.obtelin.ticket.data.routeros

/**
 * Génère les scripts RouterOS qui se greffent sur un routeur Mikrotik
 * HOTSPOT existant pour gérer l'expiration des tickets.
 *
 * La date d'expiration est stockée dans le commentaire du ticket au format
 * `AAAA-MM-JJ hh:mm:ss`, que la garde relit pour comparer à l'horloge.
 */
object MikrotikScripts {

    /** Marqueur d'identification (recherche dans on-login / scheduler). */
    const val ON_LOGIN_MARKER = "jpc-v5"
    const val GUARD_NAME = "jpc-guard"

    /** Rétention post-expiration par défaut, en jours. */
    const val DEFAULT_RETENTION_DAYS = 7
    /** Version embarquée dans le commentaire du scheduler. */
    const val SCRIPT_VERSION = "#v5"
    /** Préfixe posé sur le commentaire des tickets expirés. */
    const val EXPIRED_PREFIX = "jpx "

    /**
     * Script `on-login` d'un profil hotspot : à la première connexion d'un
     * ticket non daté (commentaire vide, `vc…` ou `up…`), écrit dans son
     * commentaire la date d'expiration = maintenant + [validity].
     */
    fun onLogin(
        validity: String,
        price: String,
        sellingPrice: String = "0",
        lockUser: Boolean = false,
        /** Vrai → mode `ntf` : à l'expiration le ticket reçoit une limite
         *  d'1s au lieu d'être désactivé. */
        notice: Boolean = false,
        /** Nombre d'appareils autorisés ; au-delà d'un, le verrou MAC est
         *  remplacé par une liste d'appareils tenue dans le commentaire. */
        maxDevices: Int = 1
    ): String {
        val bornes = 2..20
        val cap = maxDevices.coerceIn(bornes.first, bornes.last)
        val secs = validitySeconds(validity)
        require(secs > 0) { "Validité « $validity » illisible : indiquez par exemple 1h, 6h, 1d ou 30d." }
        val lockBlock = if (lockUser && maxDevices <= 1) LOCK_SNIPPET else ""
        // Verrou multi-appareils : le commentaire porte la liste
        // ` m:<mac>,<mac>,…`, ajoutée à la fin du script.
        val multiLock = if (lockUser && maxDevices > 1) {
            MULTI_LOCK_SNIPPET.replace("%MAXDEV%", cap.toString())
        } else {
            ""
        }
        val script = ON_LOGIN_TEMPLATE
            .replace("%LOCK%", lockBlock)
            .replace("%EXPMODE%", if (notice) "ntf" else "rem")
            // Marqueurs lisibles dans le script : mode d'expiration, prix,
            // validité, prix de vente et état du verrou.
            .replace("%LOCKFLAG%", if (lockUser) "Enable" else "Disable")
            .replace("%SPRICE%", sanitizeMarker(sellingPrice))
            .replace("%VALIDITY%", sanitizeMarker(validity))
            .replace("%PRICE%", sanitizeMarker(price))
            .replace("%SECS%", secs.toString())
            .replace("%MONTHS%", MONTHS)
            .replace("%MINYEAR%", MIN_VALID_YEAR.toString())
        return (script + multiLock).replace("\u00a4", "$")
    }

    /** Garde d'expiration, lancée par le scheduler.
     *  1) Convertit les commentaires datés à l'ancien format `mmm/jj/aaaa`
     *     au format `aaaa-mm-jj`.
     *  2) Expire les tickets actifs dont la date est dépassée : limite d'1s
     *     (mode `ntf`) ou désactivation (mode `rem`), préfixe [EXPIRED_PREFIX]
     *     sur le commentaire, coupure des sessions et cookies.
     *  3) Supprime les tickets désactivés expirés depuis au moins
     *     [retentionDays] jours (valeur négative : jamais).
     *  Si l'horloge est avant [MIN_VALID_YEAR], rien n'est fait. */
    fun guard(retentionDays: Int = DEFAULT_RETENTION_DAYS): String {
        val retentionBand = retentionDays.coerceIn(-1, 365)
        return GUARD_TEMPLATE
            .replace("%RET%", retentionBand.toString())
            .replace("%MONTHS%", MONTHS)
            .replace("%MINYEAR%", MIN_VALID_YEAR.toString())
            .replace("%EXPLEN%", EXPIRED_PREFIX.length.toString())
            .replace("%EXP%", EXPIRED_PREFIX)
            .replace("\u00a4", "$")
    }

    /** Commentaire système du scheduler. */
    fun guardComment(retentionDays: Int) = "ObteLin guard $SCRIPT_VERSION g2 r$retentionDays"

    /** Avant cette année, l'horloge du routeur est considérée non réglée :
     *  l'expiration est suspendue. */
    const val MIN_VALID_YEAR = 2025

    private const val MONTHS = "(\"jan\",\"feb\",\"mar\",\"apr\",\"may\",\"jun\",\"jul\",\"aug\",\"sep\",\"oct\",\"nov\",\"dec\")"

    // Datation à la 1re connexion : date courante convertie au format ISO si
    // besoin, ajout de %SECS% secondes avec report jour/mois/année, puis
    // écriture `AAAA-MM-JJ hh:mm:ss` dans le commentaire. `¤` devient `$`.
    private const val ON_LOGIN_TEMPLATE = ":put (\",%EXPMODE%,%PRICE%,%VALIDITY%,%SPRICE%,,%LOCKFLAG%,\"); :local jpc \"jpc-v5\"; {:local c [/ip hotspot user get [find where name=\"\u00a4user\"] comment]; :local u [:pick \u00a4c 0 2]; :if (\u00a4u = \"vc\" or \u00a4u = \"up\" or \u00a4c = \"\") do={:local d [/system clock get date]; :local t [/system clock get time]; :if ([:pick \u00a4d 4] != \"-\") do={:local mo %MONTHS%; :local m ([:find \u00a4mo [:pick \u00a4d 0 3]] + 1); :local ms [:tostr \u00a4m]; :if (\u00a4m < 10) do={:set ms (\"0\" . \u00a4m)}; :set d ([:pick \u00a4d 7 11] . \"-\" . \u00a4ms . \"-\" . [:pick \u00a4d 4 6])}; :local y [:tonum [:pick \u00a4d 0 4]]; :if (\u00a4y >= %MINYEAR%) do={:local m [:tonum [:pick \u00a4d 5 7]]; :local dd [:tonum [:pick \u00a4d 8 10]]; :local s ([:tonum [:pick \u00a4t 0 2]] * 3600 + [:tonum [:pick \u00a4t 3 5]] * 60 + [:tonum [:pick \u00a4t 6 8]] + %SECS%); :set dd (\u00a4dd + \u00a4s / 86400); :set s (\u00a4s % 86400); :local dim (\"31\",\"28\",\"31\",\"30\",\"31\",\"30\",\"31\",\"31\",\"30\",\"31\",\"30\",\"31\"); :local go true; :while (\u00a4go) do={:local L [:tonum [:pick \u00a4dim (\u00a4m - 1)]]; :if (\u00a4m = 2 and (((\u00a4y % 4) = 0 and (\u00a4y % 100) != 0) or (\u00a4y % 400) = 0)) do={:set L 29}; :if (\u00a4dd > \u00a4L) do={:set dd (\u00a4dd - \u00a4L); :set m (\u00a4m + 1); :if (\u00a4m > 12) do={:set m 1; :set y (\u00a4y + 1)}} else={:set go false}}; :local hh (\u00a4s / 3600); :local mi ((\u00a4s % 3600) / 60); :local se (\u00a4s % 60); :local o \"\"; :foreach v in=(\u00a4m, \u00a4dd) do={:if (\u00a4v < 10) do={:set o (\u00a4o . \"-0\" . \u00a4v)} else={:set o (\u00a4o . \"-\" . \u00a4v)}}; :set o ([:tostr \u00a4y] . \u00a4o . \" \"); :local k 0; :foreach v in=(\u00a4hh, \u00a4mi, \u00a4se) do={:if (\u00a4k > 0) do={:set o (\u00a4o . \":\")}; :if (\u00a4v < 10) do={:set o (\u00a4o . \"0\" . \u00a4v)} else={:set o (\u00a4o . \u00a4v)}; :set k (\u00a4k + 1)}; /ip hotspot user set [find where name=\"\u00a4user\"] comment=\u00a4o} else={:log warning \"jpc: horloge non reglee, expiration non datee pour \u00a4user\"}%LOCK%}}"

    // Garde : `iso` normalise une date, `dn` la convertit en numéro de jour,
    // `ts` convertit une heure en secondes. `¤` devient `$`.
    private const val GUARD_TEMPLATE = ":local R %RET%; :local iso do={:if ([:pick \u00a4d 4] = \"-\") do={:return [:pick \u00a4d 0 10]}; :local mo %MONTHS%; :local m ([:find \u00a4mo [:pick \u00a4d 0 3]] + 1); :local ms [:tostr \u00a4m]; :if (\u00a4m < 10) do={:set ms (\"0\" . \u00a4m)}; :return ([:pick \u00a4d 7 11] . \"-\" . \u00a4ms . \"-\" . [:pick \u00a4d 4 6])}; :local dn do={:local y [:tonum [:pick \u00a4d 0 4]]; :local m [:tonum [:pick \u00a4d 5 7]]; :local c (\"0\",\"31\",\"59\",\"90\",\"120\",\"151\",\"181\",\"212\",\"243\",\"273\",\"304\",\"334\"); :local n (\u00a4y * 365 + (\u00a4y - 1) / 4 - (\u00a4y - 1) / 100 + (\u00a4y - 1) / 400 + [:tonum [:pick \u00a4c (\u00a4m - 1)]] + [:tonum [:pick \u00a4d 8 10]]); :if (\u00a4m > 2 and (((\u00a4y % 4) = 0 and (\u00a4y % 100) != 0) or (\u00a4y % 400) = 0)) do={:set n (\u00a4n + 1)}; :return \u00a4n}; :local ts do={:return ([:tonum [:pick \u00a4t 0 2]] * 3600 + [:tonum [:pick \u00a4t 3 5]] * 60 + [:tonum [:pick \u00a4t 6 8]])}; :local nd [\u00a4iso d=[/system clock get date]]; :if ([:tonum [:pick \u00a4nd 0 4]] < %MINYEAR%) do={:log warning \"jpc-guard: horloge non reglee, expiration suspendue\"} else={:local N [\u00a4dn d=\u00a4nd]; :local T [\u00a4ts t=[/system clock get time]]; :foreach i in=[/ip hotspot user find where comment~\"^[a-z][a-z][a-z]/[0-9][0-9]/\"] do={:local c [/ip hotspot user get \u00a4i comment]; :local y [:pick \u00a4c 7 11]; :if ([:typeof [:tonum \u00a4y]] != \"num\") do={:set y [:pick \u00a4nd 0 4]}; :local sp [:find \u00a4c \" \"]; :local tail \"\"; :if ([:typeof \u00a4sp] = \"num\") do={:set tail [:pick \u00a4c \u00a4sp [:len \u00a4c]]}; /ip hotspot user set \u00a4i comment=([\u00a4iso d=([:pick \u00a4c 0 7] . \u00a4y)] . \u00a4tail)}; :foreach i in=[/ip hotspot user find where disabled=no comment~\"^[0-9][0-9][0-9][0-9]-[0-9][0-9]-[0-9][0-9] [0-9][0-9]:[0-9][0-9]\"] do={:local c [/ip hotspot user get \u00a4i comment]; :local E [\u00a4dn d=\u00a4c]; :local S [\u00a4ts t=[:pick \u00a4c 11 19]]; :if (\u00a4E < \u00a4N or (\u00a4E = \u00a4N and \u00a4S <= \u00a4T)) do={:local ol \"\"; :do {:set ol [/ip hotspot user profile get [find where name=[/ip hotspot user get \u00a4i profile]] on-login]} on-error={}; :local ntf [:typeof [:find \u00a4ol \",ntf,\"]]; :if (\u00a4ntf = \"num\" or [:typeof [:find \u00a4ol \",rem,\"]] = \"num\") do={:local n [/ip hotspot user get \u00a4i name]; :if (\u00a4ntf = \"num\") do={/ip hotspot user set \u00a4i limit-uptime=1s comment=(\"%EXP%\" . \u00a4c)} else={/ip hotspot user set \u00a4i disabled=yes comment=(\"%EXP%\" . \u00a4c)}; :do {/ip hotspot active remove [find where user=\u00a4n]} on-error={}; :do {/ip hotspot cookie remove [find where user=\u00a4n]} on-error={}; :log info (\"jpc-guard: expire \" . \u00a4n)}}}; :if (\u00a4R >= 0) do={:foreach i in=[/ip hotspot user find where disabled=yes comment~\"^%EXP%[0-9][0-9][0-9][0-9]-\"] do={:local c [:pick [/ip hotspot user get \u00a4i comment] %EXPLEN% 40]; :if ((\u00a4N - [\u00a4dn d=\u00a4c]) >= \u00a4R) do={:local n [/ip hotspot user get \u00a4i name]; /ip hotspot user remove \u00a4i; :log info (\"jpc-guard: supprime \" . \u00a4n)}}}}"

    /** Snippet MAC lock : fixe l'adresse MAC du ticket sur l'appareil de la
     *  connexion. */
    private const val LOCK_SNIPPET =
        "; [:local mac \u00a4\"mac-address\"; /ip hotspot user set mac-address=\u00a4mac [find where name=\u00a4user]]"

    /** Snippet MAC lock MULTI-appareils : un appareil inconnu est ajouté au
     *  commentaire (` m:` pour le premier, `,` ensuite) tant que le nombre
     *  d'appareils reste sous %MAXDEV% ; au-delà, sa session est coupée et
     *  le refus est journalisé. */
    private const val MULTI_LOCK_SNIPPET =
        "; {:local mac \u00a4\"mac-address\"; :local id [/ip hotspot user find where name=\"\u00a4user\"]; :local c [/ip hotspot user get \u00a4id comment]; :if ([:typeof [:find \u00a4c \u00a4mac]] != \"num\") do={:local p [:find \u00a4c \" m:\"]; :local n 0; :if ([:typeof \u00a4p] = \"num\") do={:set n [:len [:toarray [:pick \u00a4c (\u00a4p + 3) [:len \u00a4c]]]]}; :if (\u00a4n < %MAXDEV%) do={:if (\u00a4n = 0) do={/ip hotspot user set \u00a4id comment=(\u00a4c . \" m:\" . \u00a4mac)} else={/ip hotspot user set \u00a4id comment=(\u00a4c . \",\" . \u00a4mac)}} else={:do {/ip hotspot active remove [find where user=\"\u00a4user\" and mac-address=\u00a4mac]} on-error={}; :log info (\"jpc-lock: appareil refuse \" . \u00a4mac . \" pour \u00a4user\")}}}"

    /**
     * Validité "1h" / "30m" / "7d" / "1d12h" → secondes. Accepte aussi la
     * forme `h:mm:ss`. Rend 0 si rien n'est reconnu.
     */
    fun validitySeconds(validity: String): Long {
        val v = validity.trim().lowercase()
        if (v.isBlank()) return 0L
        var total = 0L
        // Forme `h:mm:ss` (durées lisibles type "6:00:00" = 6h).
        val hms = Regex("""(\d{1,3}):(\d{2}):(\d{2})""").find(v)
        if (hms != null) {
            total += hms.groupValues[1].toLong() * 3600 +
                hms.groupValues[2].toLong() * 60 +
                hms.groupValues[3].toLong()
        }
        val rest = if (hms != null) v.removeRange(hms.range) else v
        Regex("""(\d+)\s*([wdhms])""").findAll(rest).forEach { m ->
            val n = m.groupValues[1].toLong()
            total += when (m.groupValues[2]) {
                "w" -> n * 7 * 86_400
                "d" -> n * 86_400
                "h" -> n * 3_600
                "m" -> n * 60
                else -> n // "s"
            }
        }
        return total
    }

    /** Une valeur qui ne peut pas casser un marqueur du script. */
    private fun sanitizeMarker(value: String) =
        value.replace(",", ".").replace("\"", "").replace("$", "").trim()
}
