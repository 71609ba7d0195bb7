/*
 * Renders tickets as a box-drawn plain-text sheet and passes it to ShareHelper.shareText. Both
 * shareTickets and exportPdfContent go through buildTicketText, but only shareTickets hands the
 * result to the platform.
 */
package com.obtelin.ticket.data.print

import com.obtelin.ticket.domain.model.Ticket
import com.obtelin.ticket.platform.ShareHelper

/**
 * Builds a plain-text sheet of the generated vouchers and delivers it via the
 * platform ShareHelper.
 */
class PdfTicketExporter(
    internal val shareHelper: ShareHelper,
) {
    /**
     * Shares the tickets as text.
     */
    fun shareTickets(tickets: List<Ticket>) {
        val text = buildTicketText(tickets)
        shareHelper.shareText(text, "ObteLin Tickets")
    }

    /** Builds a textual cheat-sheet of the tickets. */
    fun exportPdfContent(tickets: List<Ticket>): String = buildTicketText(tickets)

    /**
     * Writes a framed header, then one boxed block per ticket, then a footer; an empty list yields
     * only the header and footer. The password line follows the same blank-or-equals-username rule
     * as the printed receipt, and both callers rely on the default business name.
     */
    fun buildTicketText(tickets: List<Ticket>, businessName: String = "ObteLin Ticket"): String {
        val sb = StringBuilder()
        sb.appendLine("╔${"═".repeat(34)}╗")
        sb.appendLine("║ $businessName")
        sb.appendLine("║ Vouchers WiFi")
        sb.appendLine("╚${"═".repeat(34)}╝")
        sb.appendLine()
        tickets.forEach { t ->
            sb.appendLine("┌${"─".repeat(34)}┐")
            sb.appendLine("  Forfait  : ${t.planName}")
            sb.appendLine("  Identifiant : ${t.username}")
            if (t.password.isNotBlank() && t.password != t.username) {
                sb.appendLine("  Mot de passe: ${t.password}")
            }
            sb.appendLine("  Prix     : ${t.price.trimPrice()}")
            sb.appendLine("  Validite : ${t.planName}")
            sb.appendLine("└${"─".repeat(34)}┘")
            sb.appendLine()
        }
        sb.appendLine("Propulse par ObteLin")
        return sb.toString()
    }
}
