/*
 * Turns a RouterOS board-name into a commercial name, a family and a short hint, using only the
 * built-in table. describe first builds a normalised key of lowercase letters and digits. It then
 * walks the ordered entries list and keeps the first entry that has any key contained in that
 * normalised key. A match returns that entry's info, with the trimmed raw name appended in
 * brackets unless the two already agree ignoring case. An unmatched name comes back as-is with
 * family UNKNOWN, and blank input gets a generic name. List order is the only precedence rule, so
 * a key that contains a shorter key must sit above it.
 */
package com.obtelin.ticket.domain.model

/**
 * Catalogue **hors-ligne** modèle RouterOS (/system/resource `board-name`) → nom commercial + famille.
 * Les noms MikroTik sont majoritairement des _codes_ comme "RB4011iGS+" que personne ne mémorise.
 *
 * On normalise (minuscules, alphanumérique) puis matching **« contient »** : la première entrée
 * dont une clé est contenue dans le nom normalisé gagne.
 * Si rien ne correspond, on retourne le nom brut + famille UNKNOWN.
 */
object RouterModelCatalog {

    /**
     * One result reachable through several alternative substrings; any single key contained in the
     * normalised board-name selects this entry.
     */
    private data class Entry(val keys: List<String>, val info: RouterModelInfo)

    // L'ordre importe : la première entrée qui correspond est retenue (clés précises avant clés génériques).
    private val entries = listOf(
        Entry(
            listOf("rb941"),
            RouterModelInfo("hAP lite", RouterFamily.HOME_WIFI, "Petit routeur Wi-Fi 2,4 GHz, idéal pour un petit hotspot."),
        ),
        Entry(
            listOf("rb951ui2hnd", "rb9512hnd"),
            RouterModelInfo("RB951Ui-2HnD", RouterFamily.HOME_WIFI, "Routeur Wi-Fi 2,4 GHz, 5 ports."),
        ),
        Entry(
            listOf("rb951g"),
            RouterModelInfo("RB951G-2HnD", RouterFamily.HOME_WIFI, "Routeur Wi-Fi 2,4 GHz, 5 ports gigabit."),
        ),
        Entry(
            listOf("rb952"),
            RouterModelInfo("hAP lite / hAP mini", RouterFamily.HOME_WIFI),
        ),
        Entry(
            listOf("rb962"),
            RouterModelInfo("hAP ac", RouterFamily.HOME_WIFI, "Wi-Fi double bande, port SFP."),
        ),
        Entry(
            listOf("rbd52g"),
            RouterModelInfo("hAP ac²", RouterFamily.HOME_WIFI, "Wi-Fi double bande, très répandu pour les hotspots."),
        ),
        Entry(
            listOf("rbd53"),
            RouterModelInfo("hAP ac³", RouterFamily.HOME_WIFI, "Wi-Fi double bande, antennes externes."),
        ),
        Entry(
            listOf("c52ig"),
            RouterModelInfo("hAP ac lite / hAP ac²", RouterFamily.HOME_WIFI),
        ),
        Entry(
            listOf("e62ig", "hapax2"),
            RouterModelInfo("hAP ax²", RouterFamily.HOME_WIFI, "Wi-Fi 6 double bande."),
        ),
        Entry(
            listOf("c53uig", "hapax3"),
            RouterModelInfo("hAP ax³", RouterFamily.HOME_WIFI, "Wi-Fi 6 double bande, port 2,5 G."),
        ),
        Entry(
            listOf("l41g"),
            RouterModelInfo("hAP ax lite", RouterFamily.HOME_WIFI, "Wi-Fi 6 2,4 GHz, entrée de gamme."),
        ),

        // ── Ethernet / PME (filaire) ──────────────────────────────────────
        Entry(
            listOf("l009"),
            RouterModelInfo("L009UiGS", RouterFamily.ETHERNET, "Routeur 9 ports avec SFP, RouterOS 7."),
        ),
        Entry(
            listOf("rb750gr3"),
            RouterModelInfo("hEX", RouterFamily.ETHERNET, "Petit routeur Ethernet 5 ports gigabit."),
        ),
        Entry(
            listOf("rb760igs"),
            RouterModelInfo("hEX S", RouterFamily.ETHERNET, "Routeur Ethernet 5 ports + SFP."),
        ),
        Entry(
            listOf("e50ug"),
            RouterModelInfo("hEX refresh", RouterFamily.ETHERNET),
        ),
        Entry(
            listOf("rb750"),
            RouterModelInfo("hEX lite / RB750", RouterFamily.ETHERNET),
        ),
        Entry(
            listOf("rb2011"),
            RouterModelInfo("RB2011", RouterFamily.ETHERNET, "10 ports, écran tactile sur certaines versions."),
        ),
        Entry(
            listOf("rb3011"),
            RouterModelInfo("RB3011", RouterFamily.ETHERNET),
        ),
        Entry(
            listOf("rb4011"),
            RouterModelInfo("RB4011", RouterFamily.ETHERNET, "Routeur puissant 10 ports + SFP+."),
        ),
        Entry(
            listOf("rb5009"),
            RouterModelInfo("RB5009", RouterFamily.ETHERNET, "Routeur puissant 2,5 G / SFP+."),
        ),

        // ── Cœur de réseau / gros routeurs ────────────────────────────────
        Entry(
            listOf("rb1100"),
            RouterModelInfo("RB1100AHx4", RouterFamily.CORE),
        ),
        Entry(
            listOf("ccr"),
            RouterModelInfo("Cloud Core Router", RouterFamily.CORE, "Routeur de cœur de réseau, nombreux clients."),
        ),
        Entry(
            listOf("crs", "css"),
            RouterModelInfo("Cloud Router Switch", RouterFamily.SWITCH),
        ),

        // ── 4G / LTE ──────────────────────────────────────────────────────
        Entry(
            listOf("chateau", "d53g", "s53ug", "d53gr"),
            RouterModelInfo("Chateau", RouterFamily.LTE, "Routeur 4G/5G intérieur."),
        ),
        Entry(
            listOf("ltap"),
            RouterModelInfo("LtAP", RouterFamily.LTE, "Routeur 4G robuste, véhicule ou extérieur."),
        ),

        // ── Extérieur / liaisons ──────────────────────────────────────────
        Entry(
            listOf("lhg", "sxt", "disc", "mant", "groove", "ldf", "qrt", "cube",
                "dynadish", "netbox", "netmetal", "omnitik", "basebox"),
            RouterModelInfo("Antenne extérieure MikroTik", RouterFamily.OUTDOOR,
                "Liaison longue distance ou couverture extérieure."),
        ),
        Entry(
            listOf("cap", "wsap"),
            RouterModelInfo("cAP", RouterFamily.ACCESS_POINT, "Point d'accès plafond."),
        ),
        Entry(
            listOf("wap", "rbwap"),
            RouterModelInfo("wAP", RouterFamily.ACCESS_POINT, "Point d'accès mural ou extérieur."),
        ),

        // ── Maillé / virtuel ──────────────────────────────────────────────
        Entry(
            listOf("audience"),
            RouterModelInfo("Audience", RouterFamily.HOME_WIFI, "Wi-Fi maillé tri-bande."),
        ),
        Entry(
            listOf("chr", "x86", "cloudhostedrouter"),
            RouterModelInfo("Cloud Hosted Router", RouterFamily.VIRTUAL, "RouterOS en machine virtuelle."),
        ),
    )

    /**
     * Identifie un routeur à partir de son `board-name` commercial.
     * Toujours un résultat (jamais null) : si inconnu → nom brut + famille UNKNOWN.
     */
    fun describe(boardName: String?): RouterModelInfo {
        // Null becomes an empty string; raw keeps its original casing and punctuation because it
        // is echoed back in the returned name.
        val raw = boardName?.trim().orEmpty()
        // Example: "RB4011iGS+" gives "rb4011igs". Hyphens, plus signs and spaces disappear, so
        // catalogue keys must be written the same way (e.g. "rb951ui2hnd"). isLetterOrDigit is
        // Unicode-aware, so accented letters survive and would need accented keys.
        val key = raw.lowercase().filter { it.isLetterOrDigit() }
        // Input made only of spaces or punctuation, such as "---", reduces to an empty key. It
        // gets the generic label here instead of echoing the punctuation back as a name.
        if (key.isBlank()) return RouterModelInfo("Routeur MikroTik", RouterFamily.UNKNOWN)
        // Linear scan in declaration order. Example: "RB750Gr3" normalises to "rb750gr3" and hits
        // the hEX entry before the broader "rb750" entry further down. Keys are plain substrings,
        // so short ones like "cap" or "ccr" match anywhere inside the key.
        val best = entries
            .firstOrNull { e -> e.keys.any { key.contains(it) } }
        // Only the commercial name changes on a match; copy keeps the entry's family and hint.
        return if (best != null) {
            // The comparison uses raw, not the normalised key. Example: raw "rb4011" equals
            // "RB4011" ignoring case and is returned unchanged. Raw "RB4011iGS+" becomes "RB4011
            // (RB4011iGS+)".
            if (best.info.commercialName.equals(raw, ignoreCase = true)) best.info
            else best.info.copy(commercialName = "${best.info.commercialName} ($raw)")
        } else {
            // The trimmed board-name becomes the commercial name, and the hint falls back to its
            // empty default.
            RouterModelInfo(raw, RouterFamily.UNKNOWN)
        }
    }
}
