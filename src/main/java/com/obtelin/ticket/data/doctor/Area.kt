/*
 * Fixed set of diagnostic domains, each pairing a display label with an emoji icon.
 */
package com.obtelin.ticket.data.doctor

/** Domaine d'un diagnostic. */
enum class Area(val label: String, val icon: String) {
    INTERNET("Internet", "🌍"),
    LAN("Réseau local", "🔌"),
    HOTSPOT("Hotspot", "📶"),
    SYSTEM("Système", "⚙"),
    REMOTE("Accès distant", "🛰"),
    SECURITY("Sécurité", "🛡")
}
