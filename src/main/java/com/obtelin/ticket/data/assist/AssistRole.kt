/*
 * Defines the three fixed roles a maintainer can be given for an intervention. Each role pairs a
 * router group name and display text with the set of rights that group allows.
 */
package com.obtelin.ticket.data.assist

/**
 * Rôle donné à un mainteneur le temps d'une intervention.
 *
 * [group] = le groupe MikroTik correspondant ; [allow] = droits assortis.
 */
enum class AssistRole(val group: String, val label: String, val description: String, val allow: Set<String>) {
    /**
     * This is the narrowest write role: it has no winbox, web, ssh or local entry, so work goes
     * through the API.
     */
    SELLER(
        group = "jpc-vendeur",
        label = "Aide aux tickets",
        description = "Crée et vend des tickets depuis l'app ObteLin ; pas de Winbox, ne touche pas à la configuration",
        allow = setOf("read", "write", "test", "api", "password"),
    ),
    /**
     * This is the broadest set here, yet it carries no policy right.
     */
    TECH(
        group = "jpc-technicien",
        label = "Technicien",
        description = "Dépanne tout (Winbox, WebFig, app) sauf les comptes et mots de passe",
        allow = setOf("local", "ssh", "ftp", "reboot", "read", "write", "test",
            "winbox", "password", "web", "sniff", "sensitive", "api", "romon", "rest-api"),
    ),
    /**
     * Same as SELLER minus write, plus winbox and web for viewing.
     */
    VIEWER(
        group = "jpc-lecture",
        label = "Observateur",
        description = "Regarde la configuration et les ventes, ne modifie rien",
        allow = setOf("read", "test", "winbox", "web", "api", "password"),
    ),
}
