/*
 * Formats a PerformanceReport for printing in two forms: a plain-text sheet and a self-contained
 * A4 HTML page. Both read the same report fields in the same section order, and both pass amounts
 * through money so the figures match. The HTML path escapes every caller-supplied string with e
 * before embedding it, while the text path writes them as given. A status missing from the
 * statuses map prints as 0 in both.
 */
package com.obtelin.ticket.ui.print

import com.obtelin.ticket.data.report.PerformanceReport
import com.obtelin.ticket.domain.model.TicketStatus

object PerformanceReportSheet {
    /**
     * The when expression covers every TicketStatus value, so adding a status stops compilation
     * until it gets a label here.
     */
    fun statusLabel(status: TicketStatus) = when (status) {
        TicketStatus.ACTIVE -> "Créés • activation non observée"
        TicketStatus.USED -> "Activés observés"
        TicketStatus.EXPIRED -> "Terminés / expirés connus"
        TicketStatus.INVALIDATED -> "Supprimés / invalidés connus"
    }

    fun text(
        r: PerformanceReport,
        site: String,
        currency: String,
        filters: String,
        generated: String,
    ): String = buildString {
        appendLine("RAPPORT DE PERFORMANCE")
        appendLine(site)
        appendLine("${r.window.from} — ${r.window.through}")
        appendLine(filters)
        appendLine("Édité : $generated")
        appendLine()
        appendLine("Revenu (tickets utilisés) : ${money(r.revenue)} $currency")
        appendLine("Tickets créés : ${r.created}")
        appendLine()
        appendLine("VENTES PAR FORFAIT")
        r.plans.forEach {
            appendLine("${it.label} : ${it.tickets} tickets | ${money(it.amount)} $currency")
        }
        appendLine()
        appendLine("CLASSEMENT DES OPÉRATEURS")
        r.operators.forEach {
            appendLine("${it.label} : ${it.tickets} tickets | ${money(it.amount)} $currency")
        }
        appendLine()
        appendLine("STATUTS CONNUS")
        // Iterating entries lists every status in declaration order, including statuses that never
        // occur in r.statuses.
        TicketStatus.entries.forEach {
            appendLine("${statusLabel(it)} : ${r.statuses[it] ?: 0}")
        }
        appendLine()
        appendLine("DÉTAIL QUOTIDIEN")
        r.days.forEach { appendLine("${it.day} : ${money(it.amount)} $currency") }
        appendLine()
        appendLine(
            "Journal local. Revenu compté à la 1ère utilisation du ticket (pas à la génération). Statuts observés uniquement. Devise configurée pour le site.",
        )
    }

    fun render(
        report: PerformanceReport,
        site: String,
        currency: String,
        filters: String,
        generated: String,
    ): String {
        // Escapes the title, every header and every cell; the stylesheet's thead rule repeats the
        // header row on each printed page.
        fun table(title: String, headers: List<String>, rows: List<List<String>>) =
            "<h2>${e(title)}</h2><table><thead><tr>${headers.joinToString("") { "<th>${e(it)}</th>" }}</tr></thead><tbody>${
                rows.joinToString("") { row -> "<tr>${row.joinToString("") { "<td>${e(it)}</td>" }}</tr>" }
            }</tbody></table>"

        // Counts distinct ticket ids, so a ticket with several sale rows counts once: ids [a, a,
        // b] give 2.
        val sold = report.sales.map { it.ticketId }.distinct().size
        // The status rows below are written out one by one rather than built from
        // TicketStatus.entries, so a new status needs its own row here.
        return """<!doctype html><html lang="fr"><head><meta charset="UTF-8"><title>Rapport des ventes</title>
<style>@page{size:A4;margin:14mm}body{font:11px Arial;color:#18344f}h1{font-size:24px}h2{font-size:15px;margin-top:22px}
header{border-bottom:3px solid #09594e;padding-bottom:12px}table{border-collapse:collapse;width:100%;margin-top:8px}th,td{padding:7px;text-align:left;border-bottom:1px solid #dbe3e8;overflow-wrap:anywhere}th{background:#edf3f8}thead{display:table-header-group}tr{break-inside:avoid}p{line-height:1.5}.muted{color:#526779}footer{margin-top:20px;font-size:10px}</style></head><body>
<header><h1>Rapport de performance</h1><p>${e(site)} • ${report.window.from} — ${report.window.through}<br>${e(filters)}<br>Édité : ${e(generated)}</p></header>
<h2>Revenu (tickets utilisés) : ${money(report.revenue)} ${e(currency)}</h2>
<p>$sold tickets utilisés (payants) • ${report.created} tickets créés dans la période</p>
${table("Ventes par forfait", listOf("Forfait", "Tickets", "Montant ($currency)"), report.plans.map { listOf(it.label, it.tickets.toString(), money(it.amount)) })}
${table("Classement des opérateurs", listOf("Opérateur", "Tickets", "Montant ($currency)"), report.operators.map { listOf(it.label, it.tickets.toString(), money(it.amount)) })}
${table("État connu des tickets créés dans la période", listOf("Statut", "Nombre"), listOf(
        listOf("Créés, activation non observée", (report.statuses[TicketStatus.ACTIVE] ?: 0).toString()),
        listOf("Activés observés", (report.statuses[TicketStatus.USED] ?: 0).toString()),
        listOf("Terminés / expirés connus", (report.statuses[TicketStatus.EXPIRED] ?: 0).toString()),
        listOf("Supprimés / invalidés connus", (report.statuses[TicketStatus.INVALIDATED] ?: 0).toString()),
    ))}
${table("Détail quotidien", listOf("Date", "Montant ($currency)"), report.days.map { listOf(it.day.toString(), money(it.amount)) })}
<footer>Source : journal local de ce site. Le revenu est compté à la 1ère utilisation du ticket (pas à la génération). Les statuts reflètent les événements connus de l’application ; les actions externes ou pendant son absence peuvent manquer.</footer>
</body></html>"""
    }

    /**
     * Rounds to whole cents with kotlin.math.round, which sends ties to the even value, then
     * splits the result into units and two-digit cents. The sign is added separately because c /
     * 100 truncates toward zero. For example, -0.5 gives c = -50, c / 100 = 0 and c % 100 = -50,
     * which prints "-0.50". For 3.1, c = 310, which prints "3.10".
     */
    fun money(value: Double) = run {
        val c = kotlin.math.round(value * 100).toLong()
        "${if (c < 0) "-" else ""}${kotlin.math.abs(c / 100)}.${kotlin.math.abs(c % 100).toString().padStart(2, '0')}"
    }

    /**
     * The & is replaced first so the entities added by the later replacements are not escaped a
     * second time.
     */
    private fun e(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
}
