/*
 * Builds a callback for one subscriber that works out the next expiry date and launches
 * renewSubscriber with it in the given scope.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.pppoe.PppoeService
import com.obtelin.ticket.data.repository.RouterRepository
import kotlin.Pair
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.plus

/** Computes the next expiry (the current expiry if not yet past, else today,
 * + 1 month) then runs the renewal. */
internal class RenewHandler(
    private val s: PppoeService.Subscriber,
    private val scope: CoroutineScope,
    private val ppp: PppoeService,
    private val msg: MutableState<Pair<Boolean, String>?>,
    private val repo: RouterRepository,
    private val loading: MutableState<Boolean>,
    private val subs: MutableState<List<PppoeService.Subscriber>>,
    private val activeSet: MutableState<List<Map<String, String>>>,
    private val profiles: MutableState<List<Map<String, String>>>,
    private val servers: MutableState<List<Map<String, String>>>,
    private val ifaces: MutableState<List<String>>
) : () -> Unit {
    override fun invoke() {
        val expiry = s.expiry
        val cur = if (expiry != null)
            // An unparsable or past expiry falls back to today, while an expiry on or after today
            // stays as the base, so an early renewal adds to the remaining time.
            runCatching { LocalDate.parse(expiry) }.getOrNull()
                ?.let { if (it >= today()) it else today() } ?: today()
        else today()
        // One calendar month is added and the result is kept as ISO text, so a base of January 31
        // ends on the last day of February.
        val next = cur.plus(DatePeriod(months = 1)).toString()
        scope.launch { renewSubscriber(ppp, s, next, scope, msg, repo, loading, subs, activeSet, profiles, servers, ifaces) }
    }
}
