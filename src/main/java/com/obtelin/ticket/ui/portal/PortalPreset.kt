package com.obtelin.ticket.ui.portal

/** Portail hotspot personnalisable — modèle + presets (ObteLin Studio). */
data class PortalPreset(
    val id: String,
    val name: String,
    val category: String,
    val emoji: String,
    val primary: String,
    val secondary: String,
    val accent: String,
    val tagline: String,
    val welcome: String,
)
