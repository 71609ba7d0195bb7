/*
 * Checks ticket-generation input and the router's hotspot setup, guesses a code format from
 * existing usernames, and writes hotspot users with a read-back check. A catalog of servers and
 * profile names is read under a 45-second timeout, and requireSelection tests a chosen server and
 * profile against it. When a create call reports failure, the user table is queried so that a
 * write that landed anyway is not reported as lost. Cancellation is rethrown so the caller's
 * coroutine stops normally.
 */
package com.obtelin.ticket.data.repository

import com.obtelin.ticket.data.routeros.MikrotikClient
import com.obtelin.ticket.data.routeros.hotspotTicketFields
import com.obtelin.ticket.domain.model.Ticket
import com.obtelin.ticket.domain.model.TicketCharMode
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

internal const val GENERATION_WINDOW = 20

internal suspend fun readTicketHotspotCatalog(client: MikrotikClient): TicketHotspotCatalog = withTimeout(45_000) {
    // A failed list call throws out of getOrThrow, and blank or null profile names are dropped.
    TicketHotspotCatalog(client.listHotspotServers().getOrThrow(), client.listHotspotProfiles().getOrThrow().mapNotNull { it.name?.takeIf(String::isNotBlank) }.toSet())
}

internal fun TicketHotspotCatalog.requireSelection(server: String, profile: String) {
    require(profile in profiles) { "Le profil « $profile » n'existe plus sur ce routeur. Actualisez les forfaits ou synchronisez le profil." }
    val active = servers.filter { !it.disabled && !it.invalid }
    require(active.isNotEmpty()) { "Aucun serveur hotspot actif. Activez ou configurez le hotspot avant de générer des tickets." }
    // "all" is accepted whenever at least one server is neither disabled nor invalid.
    require(server == "all" || active.any { it.name == server }) { "Le serveur « $server » est absent, désactivé ou invalide. Actualisez et choisissez un serveur actif." }
}

/**
 * Returns the first failing check's message, in the order count, length, prefix, time, data, or
 * null when all pass.
 */
internal fun ticketGenerationInputError(count: String, length: String, prefix: String, time: String, data: String, gb: Boolean): String? {
    val n = count.toIntOrNull() ?: return "Choisissez 1 à 200 tickets."
    if (n !in 1..200) return "Choisissez 1 à 200 tickets."
    val len = length.toIntOrNull() ?: return "Choisissez une longueur de code entre 3 et 12."
    if (len !in 3..12) return "Choisissez une longueur de code entre 3 et 12."
    if (!Regex("[A-Za-z0-9._-]{0,20}").matches(prefix)) return "Préfixe : 20 caractères maximum, lettres, chiffres, point, tiret ou underscore."
    if (!isTicketTimeLimitValid(time)) return "Durée invalide : utilisez par exemple 30m, 1h, 1d2h ou 01:30:00."
    // The upper bound is Long.MAX_VALUE divided by the unit size, so the value times 1_073_741_824
    // (GB) or 1_048_576 fits in a Long.
    if (data.isNotBlank() && (data.toLongOrNull() == null || data.toLong() < 0 || data.toLong() > Long.MAX_VALUE / if (gb) 1_073_741_824L else 1_048_576L)) return "Limite de données invalide ou trop élevée."
    return null
}

internal fun isTicketTimeLimitValid(value: String): Boolean {
    val text = value.trim()
    if (text.isEmpty() || text == "0") return true
    // Units must appear in w, d, h, m, s order, so "1d2h" passes and "2h1d" fails. The clock form
    // allows one to six hour digits, as in "01:30:00".
    return text.matches(Regex("(?:[0-9]+w)?(?:[0-9]+d)?(?:[0-9]+h)?(?:[0-9]+m)?(?:[0-9]+s)?")) ||
        text.matches(Regex("[0-9]{1,6}:[0-5][0-9]:[0-5][0-9]"))
}

/** Infers ticket format from RouterOS usernames; needs at least five usable codes. */
fun inferTicketFormat(names: List<String>): TicketFormatHint? {
    val clean = names.filterNot(String::isBlank).filter { it.length in 3..32 }
    if (clean.size < 5) return null
    // eachCount keeps encounter order, so on a tie the length seen first wins.
    val length = clean.groupingBy { it.length }.eachCount().maxBy { it.value }.key
    val compatible = clean.filter { it.length == length }
    var prefix = compatible.first()
    // Shortens the prefix until every same-length name starts with it.
    compatible.forEach { name -> while (!name.startsWith(prefix)) prefix = prefix.dropLast(1) }
    // Keeps at least three tail characters: with length 6 and common prefix "TKT12", the prefix
    // becomes "TKT".
    if (length - prefix.length < 3) prefix = prefix.take((length - 3).coerceAtLeast(0))
    val tails = compatible.map { it.removePrefix(prefix) }
    val mode = when {
        tails.all { tail -> tail.all(Char::isDigit) } -> TicketCharMode.NUMBERS
        tails.all { tail -> tail.all { it.isLetter() && it.isLowerCase() } } -> TicketCharMode.LOWER
        tails.all { tail -> tail.all { it.isLetter() && it.isUpperCase() } } -> TicketCharMode.UPPER
        else -> TicketCharMode.MIXED
    }
    // A tail longer than 12 characters, possible for names up to 32, is clamped to 12.
    return TicketFormatHint(
        (length - prefix.length).coerceIn(3, 12),
        prefix, mode, compatible.size,
    )
}

internal suspend fun confirmHotspotTicket(
    client: MikrotikClient,
    ticket: Ticket,
    profile: String,
    comment: String,
    uptime: String,
    bytes: Long?,
    server: String,
): Boolean {
    val rows = try {
        withTimeout(20_000) { client.listTable("/ip/hotspot/user", mapOf("name" to ticket.username)).getOrThrow() }
    } catch (_: TimeoutCancellationException) { return false } catch (exception: CancellationException) { throw exception } catch (_: Exception) { return false }
    val expected = hotspotTicketFields(ticket, profile, comment, uptime, bytes, server)
    return rows.any { row -> expected.all { row[it.key] == it.value } }
}

internal suspend fun createAndConfirmHotspotTicket(
    client: MikrotikClient,
    ticket: Ticket,
    profile: String,
    comment: String,
    uptime: String,
    bytes: Long?,
    server: String,
) {
    val created = try {
        // A timeout becomes a failed Result, so it goes through confirmation instead of cancelling
        // the caller.
        withTimeout(45_000) { client.createHotspotUser(ticket, profile, comment, uptime, bytes, server) }
    } catch (timeout: TimeoutCancellationException) {
        Result.failure(IllegalStateException("Délai d'écriture dépassé", timeout))
    }
    if (created.isSuccess) return
    val error = created.exceptionOrNull()!!
    if (error is CancellationException) throw error
    // Throws only when no row with this name has every expected field value, and keeps the
    // original error as the cause.
    if (!confirmHotspotTicket(client, ticket, profile, comment, uptime, bytes, server)) throw TicketWriteUnconfirmedException(ticket.username, error)
}
