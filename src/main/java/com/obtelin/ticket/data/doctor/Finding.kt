/*
 * Holds one check result, and its derived flags say whether it is a problem and whether its fix
 * runs alone or needs assistance.
 */
package com.obtelin.ticket.data.doctor

/** Une vérification de santé. */
data class Finding(
    val id: String,
    val area: Area,
    val title: String,
    val health: Health,
    /** Ce qu'on a mesuré, en clair. */
    val detail: String,
    val fix: Fix? = null,
    /** Si la panne vient d'une autre vérification. */
    val causedBy: String? = null
) {
    val problem: Boolean get() = health == Health.BAD || health == Health.WARN
    /**
     * A finding caused by another check is never fixable itself.
     */
    val autoFixable: Boolean get() = problem && fix != null && !fix.assisted && causedBy == null
    val assistedFixable: Boolean get() = problem && fix != null && fix.assisted && causedBy == null
}
