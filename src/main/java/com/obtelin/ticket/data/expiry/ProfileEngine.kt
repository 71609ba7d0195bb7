/*
 * Parses a hotspot profile row's on-login script into a ProfileEngine by reading comma-separated
 * marker fields out of a `:put ("...")` call. fromProfileRow finds the marker, checks validity
 * with MikrotikScripts.validitySeconds and derives the flags, and validitySeconds later reuses
 * that same conversion.
 */
package com.obtelin.ticket.data.expiry

import com.obtelin.ticket.data.routeros.MikrotikScripts

/**
 * Profile state read from the on-login marker.
 *  - hasMarker: marker action is rem/ntf and it carries a positive validity.
 *  - upToDate: the on-login script contains the `jpc-v5` tag.
 *  - notice: marker action is ntf.
 *  - validity: profile validity string from the marker.
 *  - price/sellingPrice: from the marker, "0" when missing.
 *  - lockUser: marker's seventh field is "Enable".
 */
data class ProfileEngine(
    val name: String,
    val hasMarker: Boolean,
    val upToDate: Boolean,
    val notice: Boolean,
    val validity: String?,
    val price: String = "0",
    val sellingPrice: String = "0",
    val lockUser: Boolean = false,
) {
    /**
     * Yields 0 when validity is null.
     */
    val validitySeconds: Long get() = validity?.let(MikrotikScripts::validitySeconds) ?: 0

    companion object {
        /**
         * Matches only quoted text that begins with a comma, so ",rem,100,1d" splits into ["",
         * "rem", "100", "1d"], leaving the action at index 1 and validity at index 3.
         */
        private val MARKER = Regex(""":put \("(,[^"]*)"\)""")

        fun fromProfileRow(row: Map<String, String>): ProfileEngine {
            val name = row["name"] ?: ""
            val onLogin = row["on-login"].orEmpty()
            // Marker fields are read from the script text; the script is never evaluated.
            val marker = MARKER.find(onLogin)?.groupValues?.get(1)?.split(",")
            val action = marker?.getOrNull(1).orEmpty()
            // A validity that is blank or converts to zero seconds becomes null, which also makes
            // hasMarker false.
            val validity = marker?.getOrNull(3)?.trim()?.takeIf {
                it.isNotBlank() && MikrotikScripts.validitySeconds(it) > 0
            }
            val hasMarker = marker != null && (action == "rem" || action == "ntf") && validity != null
            val upToDate = onLogin.contains("jpc-v5")
            val notice = action == "ntf"
            // A missing or blank field defaults to "0".
            val price = marker?.getOrNull(2)?.trim().orEmpty().ifBlank { "0" }
            val selling = marker?.getOrNull(4)?.trim().orEmpty().ifBlank { "0" }
            // Comparing a null String? with equals gives false, so a missing seventh field leaves
            // lockUser false.
            val lockUser = marker?.getOrNull(6)?.trim().equals("Enable", ignoreCase = true)
            return ProfileEngine(name, hasMarker, upToDate, notice, validity, price, selling, lockUser)
        }
    }
}
