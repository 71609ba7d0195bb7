/*
 * Lists history windows by day count, with ALL carrying null for no limit.
 */
package com.obtelin.ticket.data.report

/** Fenêtre d'historique. [days] est null pour "tout". */
enum class ConsumptionWindow(val days: Int?) {
    TODAY(1), WEEK(7), MONTH(30), ALL(null)
}
