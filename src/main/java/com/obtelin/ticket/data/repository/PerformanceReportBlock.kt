/*
 * Builds a performance report for one router over a report window, reading sales and report
 * tickets from the local database. The window bounds are resolved in the system time zone.
 * Operators that are null or blank are grouped under a single label. The final aggregation is left
 * to buildPerformanceReport, which also receives the plan and operator filters.
 */
package com.obtelin.ticket.data.repository

import com.obtelin.ticket.data.report.PerformanceReport
import com.obtelin.ticket.data.report.ReportSale
import com.obtelin.ticket.data.report.ReportTicket
import com.obtelin.ticket.data.report.ReportWindow
import com.obtelin.ticket.data.report.buildPerformanceReport
import com.obtelin.ticket.domain.model.TicketStatus

import kotlinx.datetime.TimeZone

/**
 * Rapport de performance sur [window] : ventes du routeur sur `[start, end)`
 * (fuseau système) et tickets du rapport ; un opérateur absent ou vide devient
 * « Non attribué ». Agrégation déléguée à [buildPerformanceReport].
 */
internal class PerformanceReportBlock(
    private val window: ReportWindow,
    private val ticketRepository: TicketRepository,
    private val routerId: String,
    private val plan: String?,
    private val operator: String?,
) {
    suspend operator fun invoke(): PerformanceReport {
        val zone = TimeZone.currentSystemDefault()
        val startMs = window.start(zone)
        val endExclusiveMs = window.endExclusive(zone)
        // The sales query takes an inclusive upper bound, so one millisecond is subtracted from
        // the exclusive end to keep the window half-open.
        val sales = ticketRepository.db.obteLinDatabaseQueries
            .selectSalesBetweenRouter(routerId, startMs, endExclusiveMs - 1L)
            .executeAsList()
            .map {
                ReportSale(
                    it.ticketId,
                    it.planName,
                    it.operatorId.orEmpty().ifBlank { "Non attribué" },
                    it.amount,
                    it.soldAtEpochMs,
                )
            }
        // This query takes the exclusive end unchanged. Each stored status text must match a
        // TicketStatus name, or valueOf throws and the whole report fails.
        val netTickets = ticketRepository.db.obteLinDatabaseQueries
            .selectReportTickets(routerId, startMs, endExclusiveMs)
            .executeAsList()
            .map {
                ReportTicket(
                    it.planName,
                    it.operatorId.orEmpty().ifBlank { "Non attribué" },
                    TicketStatus.valueOf(it.status),
                )
            }
        return buildPerformanceReport(
            window,
            sales,
            netTickets,
            zone,
            plan,
            operator,
        )
    }
}
