package com.obtelin.ticket.domain.model

/** Nom commercial du routeur + famille, déduits du champ /system/resource `board-name`. */
data class RouterModelInfo(
    /** Nom commercial lisible ("hAP lite", "RB4011", …) — ou board-name brut si inconnu. */
    val commercialName: String,
    val family: RouterFamily,
    /** Courte accroche facultative pour l'UI ("Petit routeur Wi-Fi 2,4 GHz"). */
    val hint: String = "",
)
