/*
 * Holds one account's latest login record.
 */
package com.obtelin.ticket.data.assist

/** Dernière connexion d'un compte (identifier les comptes d'assistance en circulation). */
data class AdminLogin(val name: String, val address: String, val via: String, val since: String) {
    /**
     * Case-sensitive prefix test; any other name counts as non-assistance.
     */
    val assist: Boolean get() = name.startsWith(RemoteAssist.PREFIX)
}
