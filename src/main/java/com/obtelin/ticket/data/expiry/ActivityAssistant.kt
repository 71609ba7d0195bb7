/*
 * Turns voucher health reports and guard journal entries into local notifications and a persisted,
 * newest-first activity log for one router at a time. onReport stores a per-router snapshot
 * mapping voucher name to health name in preferences and compares it with the previous snapshot
 * through diff. notifyGroup then shows one grouped notification per category and calls record,
 * which prepends the event to the in-memory flow and rewrites its JSON copy in preferences. The
 * expiring-soon check and the daily report are fed by the same flow. unreadCount compares events
 * against a separately stored last-seen timestamp.
 */
package com.obtelin.ticket.data.expiry

import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.data.repository.TicketRepository
import com.obtelin.ticket.domain.model.RouterConfig
import com.obtelin.ticket.platform.NotifyPriority
import com.obtelin.ticket.platform.showNotification
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.datetime.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

/**
 * Historique d'activité du routeur (vente, expiration, suppression des jetons) :
 * un journal récent persisté et les notifications locales correspondantes.
 */
class ActivityAssistant(
    private val prefs: AppPreferences,
    private val routerRepo: RouterRepository,
    private val ticketRepo: TicketRepository,
) {
    /**
     * ignoreUnknownKeys lets stored log entries carrying extra fields still decode.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Snapshot format: voucher name mapped to the VoucherHealth enum name, one JSON object per
     * router.
     */
    private val mapSer: KSerializer<Map<String, String>> = MapSerializer(String.serializer(), String.serializer())
    private val eventsSer: KSerializer<List<ActivityEvent>> = ListSerializer(ActivityEvent.serializer())

    /**
     * The log is read from preferences once, at construction. Unreadable JSON gives an empty list
     * instead of an exception, and the next record overwrites it.
     */
    private val _events = MutableStateFlow(
        runCatching { json.decodeFromString(eventsSer, prefs.activityLogJson) }.getOrElse { emptyList() },
    )
    val events: StateFlow<List<ActivityEvent>> = _events

    /** Événements survenus après la dernière consultation du journal. */
    fun unreadCount(): Int = _events.value.count { it.atEpochMs > prefs.activityLastSeenMs }

    /** Instant de dernière consultation (epoch ms) — ancre des résumés « depuis la dernière visite ». */
    fun lastSeenMs(): Long = prefs.activityLastSeenMs

    /**
     * Existing events stay in the log. unreadCount uses a strict greater-than, so every event
     * stamped at or before this instant counts as read.
     */
    fun markSeen() {
        prefs.activityLastSeenMs = Clock.System.now().toEpochMilliseconds()
    }

    /** Vide l'historique. */
    fun clear() {
        // The last-seen timestamp is left untouched, so unreadCount restarts from the next
        // recorded event.
        _events.value = emptyList()
        prefs.activityLogJson = "[]"
    }

    private fun record(kind: ActivityKind, title: String, body: String, routerId: String) {
        val now = Clock.System.now().toEpochMilliseconds()
        // The id is built from the timestamp, the kind name and the current log size.
        val ev = ActivityEvent("$now-${kind.name}-${_events.value.size}", kind, title, body, now, routerId)
        // Seuls les 200 événements les plus récents sont conservés.
        _events.value = (listOf(ev) + _events.value).take(200)
        // The whole capped list is re-encoded on every record, keeping preferences equal to the
        // flow value.
        prefs.activityLogJson = json.encodeToString(eventsSer, _events.value)
    }

    /**
     * Diff le rapport de santé courant avec l'instantané du précédent rapport pour
     * en déduire les jetons nouvellement utilisés, expirés ou supprimés, puis
     * notifie selon les préférences. L'instantané est mémorisé pour le prochain
     * rapport. Le premier rapport ne notifie pas (rien de comparable en face).
     *
     * @param guardNames jetons déjà gérés par la gardien (notifiés eux-mêmes) :
     *  exclus des notifications « expiré » / « supprimé » pour éviter les doublons.
     */
    fun onReport(report: VoucherHealthReport, guardNames: Set<String> = emptySet()) {
        // Without an active router nothing happens, and the stored snapshot is not updated.
        val r = routerRepo.activeRouter ?: return
        // UNMANAGED vouchers are left out of the snapshot. A voucher that becomes UNMANAGED
        // therefore shows up in diff as removed.
        val current = report.checks
            .filter { it.health != VoucherHealth.UNMANAGED }
            .associate { it.name to it.health.name }
        val previous = prefs.voucherSnapshot(r.id)
        // The snapshot is saved before the notification settings are checked. The baseline stays
        // current while notifications are off, so turning them on later does not replay old
        // changes.
        prefs.setVoucherSnapshot(r.id, json.encodeToString(mapSer, current))
        // A blank previous snapshot means this is the first report, which only seeds the baseline.
        if (previous.isBlank() || !prefs.activityNotifications) return
        val prevMap = runCatching { json.decodeFromString(mapSer, previous) }.getOrNull() ?: return
        val ev = diff(prevMap, current)
        if (ev.isEmpty) return
        val rName = r.name.ifBlank { r.host }
        // Slots 1, 2 and 3 give each category its own notification id per router. Sales are not
        // filtered by guardNames.
        if (prefs.notifySales) notifyGroup(r.id, 1, ev.used, "Jeton vendu · $rName", "Jetons vendus · $rName", "vient d'être utilisé (connexion)", ActivityKind.SOLD)
        if (prefs.notifyExpired) notifyGroup(r.id, 2, ev.expired.filterNot { it in guardNames }, "Jeton expiré · $rName", "Jetons expirés · $rName", "a expiré et a été désactivé", ActivityKind.EXPIRED)
        if (prefs.notifyRemoved) notifyGroup(r.id, 3, ev.removed.filterNot { it in guardNames }, "Jeton supprimé · $rName", "Jetons supprimés · $rName", "a été retiré du routeur", ActivityKind.REMOVED)
    }

    /**
     * Répercute les actions de la gardien locale (expiration / effacement d'un
     * jeton) dans le journal d'activité, pour qu'elles apparaissent même quand
     * seul le gardien a agi.
     */
    fun onGuardEvents(entries: List<ExpiryJournal.Entry>, forRouter: RouterConfig? = null) {
        if (!prefs.activityNotifications || entries.isEmpty()) return
        // An explicitly passed router takes precedence over the active one.
        val r = forRouter ?: routerRepo.activeRouter ?: return
        val rName = r.name.ifBlank { r.host }
        // Slots 4 and 5 keep guard notifications apart from the report-diff ones. distinct drops
        // names the journal lists more than once.
        if (prefs.notifyExpired) notifyGroup(r.id, 4, entries.filter { it.kind == "expired" }.map { it.name }.distinct(),
            "Jeton expiré · $rName", "Jetons expirés · $rName", "a expiré : la connexion a été coupée", ActivityKind.EXPIRED)
        if (prefs.notifyRemoved) notifyGroup(r.id, 5, entries.filter { it.kind == "removed" }.map { it.name }.distinct(),
            "Jeton effacé · $rName", "Jetons effacés · $rName", "a été effacé du routeur (expiré)", ActivityKind.REMOVED)
        // Horloge du routeur non réglée : les jetons ne peuvent pas expirer.
        if (entries.any { it.kind == "clock" }) {
            val t = "Horloge du routeur non réglée · $rName"
            val b = "Le routeur ne connaît pas la date : les jetons ne peuvent pas expirer. " +
                "Ouvrez « Mise en service auto » pour corriger."
            // Same id scheme as notifyGroup with slot 6, but with alert priority.
            showNotification((r.id.hashCode() and 0xFFFF) * 10 + 50006, t, b, NotifyPriority.ALERT)
            record(ActivityKind.INFO, t, b, r.id)
        }
    }

    /**
     * Notifie les jetons RUNNING qui vont expirer dans les 30 prochaines minutes.
     * Un jeton n'est notifié qu'une fois par run.
     */
    fun expiringSoon(report: VoucherHealthReport) {
        if (!prefs.activityNotifications || !prefs.notifyExpiringSoon) return
        val r = routerRepo.activeRouter ?: return
        val zone = TimeZone.currentSystemDefault()
        val now = Clock.System.now()
        val soon = report.checks.filter { c ->
            val e = c.expiresAt ?: return@filter false
            if (c.health != VoucherHealth.RUNNING || c.disabled) return@filter false
            // expiresAt is a local date-time read in the system zone. The minutes are truncated
            // and become negative once the expiry has passed.
            val mins = e.toInstant(zone).minus(now).inWholeMinutes
            // add runs only for vouchers inside the 0–30 minute window and returns false if the
            // key is already present. For example, a voucher at 45 minutes is skipped, at 25 it is
            // notified, and at 10 it is excluded.
            mins in 0..30 && soonNotified.add("${r.id}/${c.name}")
        }.map { it.name }
        val rName = r.name.ifBlank { r.host }
        notifyGroup(r.id, 7, soon, "Expire bientôt · $rName", "Expirent bientôt · $rName", "expire dans moins de 30 minutes", ActivityKind.INFO)
    }

    /**
     * Held only in memory and never cleared, so each router/voucher pair is reported at most once
     * while this instance lives.
     */
    private val soonNotified = mutableSetOf<String>()

    private fun notifyGroup(routerId: String, slot: Int, names: List<String>, oneTitle: String, manyTitle: String, verb: String, kind: ActivityKind) {
        if (names.isEmpty()) return
        // Example: a hashCode of 0x12345 keeps 0x2345 = 9029, and 9029 × 10 + 50000 + 1 = 140291.
        // Slots 0–9 occupy the last digit.
        val id = (routerId.hashCode() and 0xFFFF) * 10 + 50000 + slot
        val (title, body) = if (names.size == 1) {
            oneTitle to "Le code ${names.first()} $verb."
        } else {
            // With more than six names, only the first six are listed, followed by an ellipsis.
            // The multi-name body omits the verb.
            manyTitle to "${names.size} codes : ${names.take(6).joinToString(", ")}" +
                    if (names.size > 6) "…" else ""
        }
        showNotification(id, title, body, NotifyPriority.STATUS)
        record(kind, title, body, routerId)
    }

    /**
     * Résumé « bilan du jour » : si l'heure programmée est atteinte et qu'il n'a
     * pas encore été produit aujourd'hui pour ce routeur, calcule la recette du
     * jour à partir des ventes enregistrées et notifie.
     */
    fun dailyReportIfDue() {
        if (!prefs.activityNotifications || !prefs.dailyReportEnabled) return
        val r = routerRepo.activeRouter ?: return
        val zone = TimeZone.currentSystemDefault()
        val now = Clock.System.now()
        val local = now.toLocalDateTime(zone)
        // The report becomes due from the configured hour onward, and the first call at or after
        // that hour produces it.
        if (local.hour < prefs.dailyReportHour) return
        // The day key is the local date in ISO form, stored per router.
        val dayKey = local.date.toString()
        if (prefs.lastDailyReport(r.id) == dayKey) return
        // The day is marked before the figures are computed. The report is produced at most once
        // per router per day even if the queries below fail, in which case they fall back to zero.
        prefs.setLastDailyReport(r.id, dayKey)

        // The window runs from local midnight to now.
        val dayStart = local.date.atStartOfDayIn(zone).toEpochMilliseconds()
        val aggr = runCatching { ticketRepo.salesReport(dayStart, now.toEpochMilliseconds()) }
            .getOrDefault(emptyList())
        val total = aggr.sumOf { it.revenue }
        val soldCount = aggr.sumOf { it.ticketCount }
        val cur = prefs.currencyForRouter(r.id)
        // Jetons créés aujourd'hui.
        val created = runCatching { ticketRepo.listTickets().count { it.createdAtEpochMs >= dayStart } }
            .getOrDefault(0)
        val rName = r.name.ifBlank { r.host }
        val title = "Bilan du jour · $rName"
        val body = "Recette : ${formatAmount(total)} $cur · $soldCount jeton(s) vendu(s) · $created jeton(s) créé(s) aujourd'hui."
        // Slot 9 of the per-router id scheme.
        showNotification((r.id.hashCode() and 0xFFFF) * 10 + 50009, title, body, NotifyPriority.ALERT)
        record(ActivityKind.REPORT, title, body, r.id)
    }

    companion object {
        /**
         * Example: 1234567.5 gives whole 1234567, reversed and grouped as "765 432 1" and reversed
         * back to "1 234 567", with frac 50, so the result is "1 234 567,50". Cents are rounded to
         * the nearest one.
         */
        fun formatAmount(v: Double): String {
            val cents = kotlin.math.round(v * 100).toLong()
            val whole = cents / 100
            val frac = cents % 100
            val s = whole.toString().reversed().chunked(3).joinToString(" ").reversed()
            return if (frac == 0L) s else "$s,${frac.toString().padStart(2, '0')}"
        }

        /**
         * Health names treated as evidence of a first connection.
         */
        private val USED = setOf("RUNNING", "USED_WITHOUT_EXPIRY", "EXPIRED_STILL_ACTIVE")
        private val EXPIRED = setOf("EXPIRED_RETAINED", "NOTICE_RESIDUE")

        /**
         * Compare l'instantané précédent avec l'état courant (pur, testable).
         * - « vendu » : passe de NEW à un état actif (première connexion).
         * - « expiré » : entre dans un état expiré.
         * - « supprimé » : nom disparu.
         */
        fun diff(previous: Map<String, String>, now: Map<String, String>): VoucherEvents {
            // Only a transition from exactly NEW counts. A voucher first seen already active is
            // never reported as sold.
            val used = now.filter { (n, h) -> h in USED && previous[n] == "NEW" }.keys.sorted()
            // An expired state counts only when entered from a known non-expired state. Vouchers
            // that stay expired, or that first appear expired, are not reported again.
            val expired = now.filter { (n, h) -> h in EXPIRED && previous[n] != null && previous[n] !in EXPIRED }.keys.sorted()
            // Every name from the previous snapshot that is absent now, including vouchers
            // filtered out as UNMANAGED.
            val removed = previous.keys.filterNot { it in now }.sorted()
            return VoucherEvents(used, expired, removed)
        }
    }
}
