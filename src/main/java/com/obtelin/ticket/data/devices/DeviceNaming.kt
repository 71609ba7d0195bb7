/*
 * Pure string helpers for naming devices, with no shared state and no required call order.
 * technical spots tool-generated lease comments so that bestName can skip them when it takes the
 * first non-blank candidate. fallback builds a name from the vendor (or a guess from randomMac)
 * plus the end of the MAC. sanitize cleans a user label before it is written, and osFromClassId
 * maps a DHCP class id to a device family.
 */
package com.obtelin.ticket.data.devices

/**
 * Logique pure (sans I/O) autour du nommage des appareils :
 *
 *   du plus fiable au moins fiable :
 *   1. le commentaire du bail DHCP (sauf s'il est de style jpc-* technique) ;
 *   2. l'identité ;
 *   3. le nom d'hôte ;
 *   4. à défaut : un nom de repli construit depuis le fabricant et la MAC.
 */
object DeviceNaming {

    /** Un nom est « technique » (et pas un vrai nom d'appareil) s'il commence
     *  par « jpc- », « jpc @ » ou « jpc: ». */
    fun technical(comment: String?): Boolean {
        // A null comment becomes empty, so it is never technical.
        val c = comment ?: ""
        // The prefix checks are case-sensitive, so "JPC-x" counts as a real name.
        return c.startsWith("jpc-") || c.startsWith("jpc @") || c.startsWith("jpc:")
    }

    /** Une MAC est aléatoire (bit « locally administered » posé — 2e chiffre hex
     *  en 2, 6, A ou E). */
    fun randomMac(mac: String): Boolean = mac.getOrNull(1)?.uppercaseChar() in setOf('2', '6', 'A', 'E')

    /** Identifie la famille d'OS/appareil depuis le « class id » d'une requête
     *  DHCP ; chaîne vide si rien n'est reconnu. */
    fun osFromClassId(classId: String?): String {
        // Lowercasing makes every "in" test below case-insensitive.
        val t = (classId ?: "").lowercase()
        return when {
            // The first match wins: a class id containing both "android" and "dhcpcd" gives
            // "Android".
            t.isBlank() -> ""
            "android" in t -> "Android"
            "msft" in t -> "PC Windows"
            "dhcpcd" in t -> "Linux / Android"
            "udhcp" in t -> "Équipement Linux"
            "ubnt" in t -> "Ubiquiti"
            "mikrotik" in t -> "MikroTik"
            else -> ""
        }
    }

    /** Premier nom non vide parmi le commentaire de bail, l'identité et le nom
     *  d'hôte. Le commentaire ne compte comme un NOM que s'il n'est pas
     *  technique (technical). */
    fun bestName(leaseComment: String?, identity: String?, hostName: String?): String =
        listOfNotNull(
            leaseComment?.takeIf { !technical(it) },
            identity,
            hostName,
        ).firstOrNull { !it.isNullOrBlank() }?.trim() ?: ""

    /** Nom de repli pour un appareil anonyme : fabricant (ou type deviné) et fin de la MAC. */
    fun fallback(mac: String, vendor: String): String {
        // For "aa:bb:cc:dd:ee:ff" this keeps the last two octets, giving "EE:FF".
        val tail = mac.takeLast(5).uppercase()
        // With a blank vendor and MAC "a2:…", the second character '2' marks it random, so the
        // result is the phone label.
        val base = vendor.ifBlank { if (randomMac(mac)) "Téléphone (MAC privée)" else "Appareil" }
        // An empty MAC yields the base label alone, with no separator.
        return if (tail.isBlank()) base else "$base · $tail"
    }

    /** Sanitisation simple et prévisible du label saisi par l'utilisateur :
     *  on retire antislashs, guillemets et retours à la ligne, puis on limite
     *  à 40 caractères. */
    fun sanitize(name: String): String =
        name.trim()
            .replace(Regex("[\\\\\"\\r\\n]"), "")
            .take(40)
}
