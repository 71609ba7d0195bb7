/*
 * Kinds of internet connection, each carrying a French text label.
 */
package com.obtelin.ticket.data.boost

enum class Isp(val label: String) {
    STARLINK("Starlink (probable)"),
    CGNAT("Adresse partagée du fournisseur (CGNAT)"),
    PRIVATE("Derrière un modem / box"),
    PUBLIC("Adresse publique"),
    UNKNOWN("Inconnue"),
}
