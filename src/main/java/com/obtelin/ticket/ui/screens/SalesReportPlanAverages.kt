/*
 * Per-plan average shown on the sales report: connected time per sold voucher.
 */
package com.obtelin.ticket.ui.screens

import com.obtelin.ticket.data.report.PlanConsumption

/** Temps connecté moyen par ticket vendu ; zéro quand rien n'a été vendu. */
internal val PlanConsumption.avgUptimeSeconds: Long get() = if (sold > 0) uptimeSeconds / sold else 0
