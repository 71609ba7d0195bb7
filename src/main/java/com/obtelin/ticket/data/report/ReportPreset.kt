package com.obtelin.ticket.data.report

/** Presets dos chips de período da tela. */
enum class ReportPreset(val label: String) {
    LAST_7("7 derniers jours"),
    LAST_30("30 derniers jours"),
    MONTH("Ce mois-ci"),
    CUSTOM("Personnalisée"),
}
