/*
 * Builds CSV text in memory from tickets or sale lines that are already loaded, and returns it as
 * a string. Each export writes a fixed header, then one comma-joined row per item, and ends every
 * row with a newline. Text fields pass through esc, timestamps through dt in the system time zone,
 * and amounts through num. Enum names and the currency are written unescaped. Sales and sale lines
 * are ordered by timestamp, while tickets keep the caller's order.
 */
package com.obtelin.ticket.data.report

import com.obtelin.ticket.domain.model.Ticket
import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/**
 * Génération de rendus CSV depuis des données déjà chargées.
 */
object CsvExport {

    /** Échappe une valeur CSV : entoure de guillemets et double les guillemets internes si besoin. */
    private fun esc(v: String): String {
        // Quotes a value only when it holds a comma, a quote or a line break, doubling inner
        // quotes, so a"b becomes "a""b".
        val needs = v.any { it == ',' || it == '"' || it == '\n' || it == '\r' }
        return if (needs) "\"" + v.replace("\"", "\"\"") + "\"" else v
    }

    /** Horodatage lisible (YYYY-MM-DD HH:MM) en fuseau système. */
    private fun dt(ms: Long): String {
        // A zero or negative timestamp gives an empty cell instead of a 1970 date.
        if (ms <= 0L) return ""
        val t: LocalDateTime = Instant.fromEpochMilliseconds(ms).toLocalDateTime(TimeZone.currentSystemDefault())
        fun p(i: Int) = i.toString().padStart(2, '0')
        return "${t.year}-${p(t.monthNumber)}-${p(t.dayOfMonth)} ${p(t.hour)}:${p(t.minute)}"
    }

    /** Montant formaté sans décimale parasite (2500.0 → 2500, 7.5 → 7.5). */
    private fun num(v: Double): String {
        // Whole values print without a fraction. Other values use Double.toString, which may give
        // exponent form for very large or very small numbers.
        val l = v.toLong()
        return if (v == l.toDouble()) l.toString() else v.toString()
    }

    /** Export des tickets. */
    fun tickets(list: List<Ticket>, currency: String): String = buildString {
        append("Utilisateur,Mot de passe,Plan,Type,Statut,Cree le,Prix,Devise,Commentaire\n")
        for (t in list) {
            append(
                listOf(
                    esc(t.username), esc(t.password), esc(t.planName),
                    t.credentialType.name, t.status.name, dt(t.createdAtEpochMs),
                    num(t.price), currency, esc(t.comment),
                ).joinToString(",")
            ).append("\n")
        }
    }

    /** Export des ventes enregistrées : date, utilisateur, plan, opérateur, prix, prix de vente. */
    fun sales(list: List<Ticket>, currency: String): String = buildString {
        append("Date,Utilisateur,Plan,Operateur,Prix,Prix de vente,Devise\n")
        // Sorts a copy by creation time, so the caller's list keeps its order.
        for (t in list.sortedBy { it.createdAtEpochMs }) {
            append(
                listOf(
                    dt(t.createdAtEpochMs), esc(t.username), esc(t.planName),
                    esc(t.operatorId ?: ""), num(t.price), num(t.sellingPrice), currency,
                ).joinToString(",")
            ).append("\n")
        }
    }

    /** Une ligne "vente" à exporter. */
    data class SaleLine(
        val soldAtEpochMs: Long,
        val username: String,
        val planName: String,
        val operatorId: String,
        val amount: Double,
    )

    /** Export du journal des ventes avec ligne de total. */
    fun saleLines(list: List<SaleLine>, currency: String): String = buildString {
        append("Date,Utilisateur,Plan,Operateur,Montant,Devise\n")
        for (l in list.sortedBy { it.soldAtEpochMs }) {
            append(
                listOf(
                    dt(l.soldAtEpochMs), esc(l.username), esc(l.planName),
                    esc(l.operatorId), num(l.amount), currency,
                ).joinToString(",")
            ).append("\n")
        }
        /**
         * Sums every line's amount. The empty cells keep the total under the Montant column.
         */
        val total = list.sumOf { it.amount }
        append(listOf("TOTAL", "", "", "", num(total), currency).joinToString(",")).append("\n")
    }
}
