/*
 * Groups the sales, per-plan and per-operator rows, daily totals and status counts for one report
 * window. revenue and created are recomputed from sales and statuses on every read.
 *
 * Builds a performance report from resolved sale rows and the current ticket stock for one date
 * window in a given time zone. Sales are first clipped to the window, then narrowed by the
 * optional plan and operator filters. The filtered rows feed the plan and operator rankings from
 * groupRows and a gap-free daily series. Stock gets only the plan and operator filters.
 */
package com.obtelin.ticket.data.report

import com.obtelin.ticket.domain.model.TicketStatus
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.daysUntil
import kotlinx.datetime.plus
import kotlinx.datetime.toLocalDateTime

data class PerformanceReport(
    val window: ReportWindow,
    val sales: List<ReportSale>,
    val plans: List<PerformanceRow>,
    val operators: List<PerformanceRow>,
    val days: List<DailySales>,
    val statuses: Map<TicketStatus, Int>,
    val availablePlans: List<String>,
    val availableOperators: List<String>,
) {
    val revenue: Double get() = sales.sumOf { it.amount }
    val created: Int get() = statuses.values.sum()
}

/**
 * Monta o relatório de performance a partir das linhas de venda e do estoque.
 *
 * Recebe a janela e as linhas e devolve os agregados. Os filtros por plano/operador são
 * aplicados depois do recorte da janela; as listas de valores ofertados saem do conjunto
 * **não** filtrado por plano/operador, pra não sumir o plano que o filtro está escondendo.
 */
fun buildPerformanceReport(
    window: ReportWindow,
    sales: List<ReportSale>,
    tickets: List<ReportTicket>,
    zone: TimeZone,
    plan: String? = null,
    operator: String? = null,
): PerformanceReport {
    val start = window.start(zone)
    val end = window.endExclusive(zone)

    // Janela primeiro; depois os filtros de plano/operador.
    val inWindow = sales.filter { it.at in start until end }
    val filtered = inWindow.filter {
        (plan == null || it.plan == plan) &&
            (operator == null || it.operator == operator)
    }

    // Agrega a série diária em mapa — o gráfico itera dia a dia, não venda a venda.
    val byDay = filtered
        .groupBy { Instant.fromEpochMilliseconds(it.at).toLocalDateTime(zone).date }
        .mapValues { (_, dayRows) -> dayRows.sumOf { it.amount } }

    // The day count is inclusive: from the 1st through the 7th gives 6 + 1 = 7 days. If through is
    // before from, the count is zero or negative and daily is empty.
    val days = window.from.daysUntil(window.through) + 1
    val daily = (0 until days).map { offset ->
        val day = window.from.plus(DatePeriod(days = offset))
        // Days with no sales still get an entry at 0.0, so the chart has one point per day.
        DailySales(day, byDay[day] ?: 0.0)
    }

    // O estoque é snapshot atual: recebe os filtros de plano/operador, mas não o recorte da janela.
    val stockTickets = tickets.filter {
        (plan == null || it.plan == plan) &&
            (operator == null || it.operator == operator)
    }

    // In the plan and operator rows, the ticket count counts distinct ticketIds, so a ticket
    // appearing in two sale rows counts once while both amounts are summed.
    return PerformanceReport(
        window = window,
        sales = filtered,
        plans = groupRows(filtered) { it.plan },
        operators = groupRows(filtered) { it.operator },
        days = daily,
        statuses = stockTickets.groupingBy { it.status }.eachCount(),
        // Listas sem os filtros de plano/operador: as pílulas de filtro seguem mostrando tudo.
        availablePlans = (inWindow.map { it.plan } + tickets.map { it.plan }).distinct().sorted(),
        availableOperators = (inWindow.map { it.operator } + tickets.map { it.operator }).distinct()
            .sorted(),
    )
}

/** Agrupa por plano ou operador; ordena por faturamento desc (desempate por nome). */
private fun groupRows(
    sales: List<ReportSale>,
    label: (ReportSale) -> String,
): List<PerformanceRow> = sales
    .groupBy(label)
    .map { (name, saleRows) ->
        PerformanceRow(
            label = name,
            tickets = saleRows.map { it.ticketId }.distinct().size,
            amount = saleRows.sumOf { it.amount },
        )
    }
    .sortedWith(compareByDescending<PerformanceRow> { it.amount }.thenBy { it.label })
