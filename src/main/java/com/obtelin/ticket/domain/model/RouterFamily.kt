/*
 * Lists MikroTik device families, each paired with a French display label held in label.
 */
package com.obtelin.ticket.domain.model

/** Famille d'équipement MikroTik. */
enum class RouterFamily(val label: String) {
    HOME_WIFI("Routeur Wi-Fi"),
    ETHERNET("Routeur Ethernet"),
    LTE("Routeur 4G/5G"),
    OUTDOOR("Antenne extérieure"),
    ACCESS_POINT("Point d'accès"),
    SWITCH("Commutateur"),
    CORE("Routeur cœur de réseau"),
    VIRTUAL("Routeur virtuel (CHR / x86)"),
    /**
     * UNKNOWN carries only the generic MikroTik label, with no specific family name.
     */
    UNKNOWN("Routeur MikroTik"),
}
