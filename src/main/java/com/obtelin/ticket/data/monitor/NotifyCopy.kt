/*
 * Holds the router-monitoring notification text for one language and turns an AlertKind and a
 * router name into a ready title, body and flag. The companion builds three immutable instances
 * once and from() selects one by language code. forKind then maps each kind to its matching
 * title/body pair. The test title and body are outside forKind and are read as plain properties.
 */
package com.obtelin.ticket.data.monitor

/**
 * Textes des notifications de télésurveillance, dans la langue de l'app.
 *
 * Le corps reçoit le nom du routeur en préfixe : « <nom> — <corps> ».
 */
internal data class NotifyCopy(
    val offlineTitle: String,
    val offlineBody: String,
    val onlineTitle: String,
    val onlineBody: String,
    val lanTitle: String,
    val lanBody: String,
    val wanTitle: String,
    val wanBody: String,
    val inetDownTitle: String,
    val inetDownBody: String,
    val inetUpTitle: String,
    val inetUpBody: String,
    val testTitle: String,
    val testBody: String,
) {
    /** Titre et corps (préfixé par le nom) pour un critère donné, plus un drapeau booléen propre au critère. */
    fun forKind(
        kind: AlertKind,
        name: String,
    ): Triple<String, String, Boolean> =
        when (kind) {
            // The flag is true for OFFLINE, ONLINE and INTERNET_DOWN. For example,
            // forKind(OFFLINE, "Office") on the English copy gives ("Router offline", "Office —
            // unreachable locally and remotely", true).
            AlertKind.OFFLINE -> Triple(offlineTitle, "$name — $offlineBody", true)
            AlertKind.ONLINE -> Triple(onlineTitle, "$name — $onlineBody", true)
            // The two path-mode kinds return false, as INTERNET_UP does below.
            AlertKind.PATH_LAN -> Triple(lanTitle, "$name — $lanBody", false)
            AlertKind.PATH_WAN -> Triple(wanTitle, "$name — $wanBody", false)
            // INTERNET_DOWN and INTERNET_UP return different flags, true and false, so this pair
            // is not symmetric like OFFLINE/ONLINE.
            AlertKind.INTERNET_DOWN -> Triple(inetDownTitle, "$name — $inetDownBody", true)
            AlertKind.INTERNET_UP -> Triple(inetUpTitle, "$name — $inetUpBody", false)
        }

    /**
     * Because this when has no else branch, adding a new AlertKind value stops compilation until
     * it gets its own branch here. from() uppercases its argument, so "en" and "EN" both select
     * EN. Any other code, including an empty string, falls through to FR.
     */
    companion object {
        /**
         * This is the French copy, the default for any unmatched code. Its strings are written
         * without accents.
         */
        private val FR =
            NotifyCopy(
                offlineTitle = "Routeur hors-ligne",
                offlineBody = "injoignable en local et a distance",
                onlineTitle = "Routeur reconnecte",
                onlineBody = "de nouveau joignable",
                lanTitle = "Mode local",
                lanBody = "detecte a proximite — connexion LAN",
                wanTitle = "Mode distant",
                wanBody = "hors du LAN — connexion Internet",
                inetDownTitle = "Internet coupe",
                inetDownBody = "le routeur n'a plus acces a Internet",
                inetUpTitle = "Internet retabli",
                inetUpBody = "acces Internet de nouveau OK",
                testTitle = "ObteLin Ticket",
                testBody = "Les alertes fonctionnent. Vous serez prevenu si un routeur passe hors-ligne.",
            )
        /**
         * Each instance must set all fourteen fields because the constructor has no default
         * values.
         */
        private val EN =
            NotifyCopy(
                offlineTitle = "Router offline",
                offlineBody = "unreachable locally and remotely",
                onlineTitle = "Router back online",
                onlineBody = "reachable again",
                lanTitle = "Local mode",
                lanBody = "detected nearby — LAN connection",
                wanTitle = "Remote mode",
                wanBody = "off LAN — Internet connection",
                inetDownTitle = "Internet down",
                inetDownBody = "the router has no Internet access",
                inetUpTitle = "Internet restored",
                inetUpBody = "Internet access is OK again",
                testTitle = "ObteLin Ticket",
                testBody = "Alerts work. You will be notified if a router goes offline.",
            )
        /**
         * The Swahili copy keeps the same brand test title as the other languages.
         */
        private val SW =
            NotifyCopy(
                offlineTitle = "Rauta nje ya mtandao",
                offlineBody = "haifikiki ndani wala mbali",
                onlineTitle = "Rauta imerudi",
                onlineBody = "inapatikana tena",
                lanTitle = "Hali ya ndani",
                lanBody = "imeonekana karibu — muunganisho wa LAN",
                wanTitle = "Hali ya mbali",
                wanBody = "nje ya LAN — Intaneti",
                inetDownTitle = "Intaneti imekatika",
                inetDownBody = "rauta haina Intaneti",
                inetUpTitle = "Intaneti imerudi",
                inetUpBody = "Intaneti inafanya kazi tena",
                testTitle = "ObteLin Ticket",
                testBody = "Arifa zinafanya kazi. Utaarifiwa rauta ikikatika.",
            )

        /** Repli sur le français pour toute langue inconnue. */
        fun from(lang: String): NotifyCopy =
            when (lang.uppercase()) {
                "EN" -> EN
                "SW" -> SW
                else -> FR
            }
    }
}
