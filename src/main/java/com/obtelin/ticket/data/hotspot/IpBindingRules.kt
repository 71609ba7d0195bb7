/*
 * Checks a hotspot binding form and turns it into RouterOS request fields. The MAC and IPv4
 * helpers feed params, which returns every rule violation as a failed Result carrying the error
 * message. The object holds no state, so its calls can run in any order.
 */
package com.obtelin.ticket.data.hotspot

/**
 * Logique PURE d'un « binding » Hotspot MikroTik (IP de connexion) :
 * validation des champs et construction des paramètres RouterOS.
 *
 * Un binding dit au routeur quoi faire d'un appareil :
 *  - **bypassed** : accès libre, sans même la page de connexion ;
 *  - **blocked**  : refus d'accès ;
 *  - **regular**  : passage obligatoire par la page de connexion ; avec
 *    **address** + **to-address**, l'adresse de l'appareil est traduite.
 */
object IpBindingRules {

    enum class Type(val ros: String, val label: String, val help: String) {
        BYPASSED("bypassed", "Accès libre", "L'appareil navigue sans passer par la page de connexion."),
        BLOCKED("blocked", "Bloqué", "L'appareil n'a plus aucun accès, même avec un code."),
        REGULAR("regular", "Normal", "L'appareil passe par la page de connexion (adresse fixe possible).");

        companion object {
            /**
             * Any value that matches no entry falls back to REGULAR, so an unknown type read from
             * the router becomes a normal binding.
             */
            fun of(ros: String?): Type = entries.firstOrNull { it.ros == ros } ?: REGULAR
        }
    }

    /** Saisie du formulaire (tout en texte, validée à part). */
    data class Draft(
        val mac: String = "",
        val address: String = "",
        val toAddress: String = "",
        val type: Type = Type.BYPASSED,
        val server: String = "all",
        val comment: String = "",
    )

    /** Normalise un MAC en majuscules séparées par ":". Null si invalide. */
    fun normalizeMac(raw: String): String? {
        /**
         * The filter keeps only letters and digits, so separators are dropped: "aa-bb-cc-dd-ee-ff"
         * becomes "AABBCCDDEEFF", and the next steps return "AA:BB:CC:DD:EE:FF".
         */
        val hex = raw.trim().uppercase().filter { it.isLetterOrDigit() }
        /**
         * Letters outside A to F, such as G, are rejected here, along with any length other than
         * 12.
         */
        if (hex.length != 12 || hex.any { it !in "0123456789ABCDEF" }) return null
        return hex.chunked(2).joinToString(":")
    }

    /** Vrai si [raw] est une IPv4 valide (octets 0..255, 4 blocs). */
    fun validIpv4(raw: String): Boolean {
        val parts = raw.trim().split('.')
        if (parts.size != 4) return false
        // The limit of three digits keeps toInt small before the range check, and a leading zero
        // such as "010" is accepted.
        return parts.all { p ->
            p.isNotEmpty() && p.length <= 3 && p.all { it.isDigit() } &&
                p.toInt() in 0..255
        }
    }

    /**
     * Valide une saisie et produit les champs de la requête RouterOS.
     * Règles : il faut au moins un MAC ou une adresse ; l'adresse de traduction
     * exige une adresse ; tout champ fourni doit être valide.
     */
    fun params(d: Draft): Result<Map<String, String>> = runCatching {
        // A blank MAC counts as absent, and an invalid one fails the whole Result with the example
        // format.
        val mac = d.mac.takeIf { it.isNotBlank() }?.let {
            normalizeMac(it) ?: error("Adresse MAC invalide (ex. AA:BB:CC:DD:EE:FF).")
        }
        val addr = d.address.trim().takeIf { it.isNotEmpty() }
        addr?.let { require(validIpv4(it)) { "Adresse IP invalide." } }
        val toAddr = d.toAddress.trim().takeIf { it.isNotEmpty() }
        toAddr?.let { require(validIpv4(it)) { "Adresse de traduction invalide." } }

        // These checks on combinations of fields run after each field is checked on its own, so an
        // invalid field is reported first.
        if (mac == null && addr == null) throw IllegalArgumentException("Indiquez une adresse MAC ou une adresse IP.")
        if (toAddr != null && addr == null) {
            throw IllegalArgumentException("La traduction d'adresse exige une adresse IP source.")
        }

        buildMap {
            mac?.let { put("mac-address", it) }
            addr?.let { put("address", it) }
            toAddr?.let { put("to-address", it) }
            put("type", d.type.ros)
            put("server", d.server.ifBlank { "all" })
            // Double quotes in the comment become single quotes.
            put("comment", d.comment.trim().replace("\"", "'"))
        }
    }
}
