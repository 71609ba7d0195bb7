package com.obtelin.ticket.data.report

/** Presets dos chips de período da tela. */
enum class ReportPreset { LAST_7, LAST_30, MONTH, CUSTOM }
