/*
 * Builds the strings to encode as QR codes: a pipe-delimited credential record and a hotspot login
 * URL that carries the credentials as query parameters.
 */
package com.obtelin.ticket.data.print

import com.obtelin.ticket.domain.model.Ticket

class QrPayloadFactory {
    /** Builds the payload encoded into the QR code. */
    fun forTicket(ticket: Ticket): String =
        "OBTELIN|user=${ticket.username}|pass=${ticket.password}|plan=${ticket.planName}"

    /** Login URL to embed in the QR; the ticket's hotspot DNS wins over [dns] when set. */
    fun loginUrl(dns: String, ticket: Ticket): String {
        // A blank hotspotDns falls back to the dns argument.
        val host = ticket.hotspotDns.ifBlank { dns }
        return "http://$host/login?username=${ticket.username}&password=${ticket.password}"
    }
}
