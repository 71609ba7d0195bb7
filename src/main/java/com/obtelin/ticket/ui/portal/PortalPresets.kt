/*
 * Holds the fixed catalogue of hotspot portal presets, each with an id, display name, category,
 * emoji, three hex colours and two text lines. byId resolves a stored template id to one of them
 * and never returns null.
 */
package com.obtelin.ticket.ui.portal

object PortalPresets {
    /**
     * Order matters: the first entry is the fallback for byId, and ids should stay distinct
     * because lookup takes the first match.
     */
    val all = listOf(
        PortalPreset("ora", "OR.A Signature", "Standard", "📶", "#7B3F8E", "#2196F3", "#4CAF50", "Connectez-vous pour acceder a Internet", "Bienvenue !"),
        PortalPreset("obtelin", "ObteLin Sky", "Standard", "☁️", "#0EA5E9", "#2563EB", "#06B6D4", "Authentifiez-vous pour naviguer", "WiFi Hotspot"),
        PortalPreset("cafe", "Cafe & Bar", "Restauration", "☕", "#C98A3A", "#8B5E34", "#E0A458", "Prenez un cafe et surfez gratuitement", "Savourez, connectez-vous"),
        PortalPreset("restaurant", "Restaurant", "Restauration", "🍽️", "#D64545", "#B02E2E", "#F08A5D", "Connectez-vous pendant votre repas", "Bon appetit !"),
        PortalPreset("hotel", "Hotel Luxe", "Hospitalite", "🏨", "#B8860B", "#1B3A5B", "#C9A24B", "Entrez votre code d'acces client", "Bienvenue dans votre suite"),
        PortalPreset("sante", "Clinique / Hopital", "Sante", "🏥", "#2FA39A", "#1E88E5", "#4CAF50", "Connexion securisee de l'etablissement", "Espace patients & visiteurs"),
        PortalPreset("corporate", "Corporate", "Entreprise", "💼", "#3B6FD6", "#1E3A8A", "#06B6D4", "Authentifiez-vous pour continuer", "Reseau professionnel"),
        PortalPreset("boutique", "Boutique / Shopping", "Commerce", "🛍️", "#D94F9C", "#7B3F8E", "#F06292", "Profitez du WiFi pendant vos achats", "Shopping & WiFi offert"),
        PortalPreset("gaming", "Gaming / Cyber", "Loisirs", "🎮", "#8A5CF6", "#6D28D9", "#EC4899", "Connexion haute vitesse pour les joueurs", "Ready Player One"),
        PortalPreset("campus", "Campus / Ecole", "Education", "🎓", "#3AA657", "#2196F3", "#66BB6A", "Connectez-vous avec vos identifiants", "Espace etudiants"),
    )

    /**
     * An unmatched id falls back to the first preset, so a stale template preference still yields
     * a usable preset. For example, byId("cafe") gives Cafe & Bar, while byId("xyz") gives OR.A
     * Signature.
     */
    fun byId(id: String): PortalPreset = all.firstOrNull { it.id == id } ?: all.first()
}
