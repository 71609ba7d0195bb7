/*
 * Draws one subscriber card for a lazy list, chosen by index from items. It flags the subscriber
 * as expired or expiring soon from its expiry string. It then hands those flags, the online set
 * and all shared states to SubscriberCardContent inside a JpCard.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

import com.obtelin.ticket.data.pppoe.PppoeService
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.ui.components.JpCard

import kotlinx.coroutines.CoroutineScope
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.plus

class PppoeSubscriberCardItem(
    val items: List<PppoeService.Subscriber>,
    val todayStr: String,
    val online: Set<String>,
    val scope: CoroutineScope,
    val ppp: PppoeService,
    val repo: RouterRepository,
    val message: MutableState<Pair<Boolean, String>?>,
    val loading: MutableState<Boolean>,
    val subs: MutableState<List<PppoeService.Subscriber>>,
    val active: MutableState<List<Map<String, String>>>,
    val profiles: MutableState<List<Map<String, String>>>,
    val servers: MutableState<List<Map<String, String>>>,
    val ifaces: MutableState<List<String>>,
    val editing: MutableState<PppoeService.Subscriber?>,
    val toDelete: MutableState<PppoeService.Subscriber?>
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        val subscriber = items[index]
        // A null expiry means neither flag is set.
        val expiry = subscriber.expiry
        // Expiry dates are ISO strings, so they compare in date order.
        val expired = expiry != null && expiry < todayStr
        // Soon means not yet expired and no later than three days ahead, so an expiry three days
        // out counts but four days out does not.
        val expiringSoon = expiry != null && !expired && expiry <= today().plus(DatePeriod(days = 3)).toString()
        JpCard(padding = 12.dp) {
            // The editing and toDelete holders are passed through, so the card content shares them
            // with the screen.
            SubscriberRowContent(subscriber, online, scope, ppp, repo, expired, expiringSoon, message, loading, subs, active, profiles, servers, ifaces, editing, toDelete)
        }
    }
}
