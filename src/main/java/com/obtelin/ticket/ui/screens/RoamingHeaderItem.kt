/*
 * Renders the top item of the roaming list: a translated title and subtitle, plus a refresh
 * button. The class keeps the coroutine scope, the repository and the screen's shared MutableState
 * holders. Its button launches reload with those same holders, so whatever reload writes lands in
 * the state the rest of the screen reads.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.cloud.RoamingRouter
import com.obtelin.ticket.data.cloud.RoamingSession
import com.obtelin.ticket.data.cloud.RoamingVoucher
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.ui.components.JpScreenHeader
import com.obtelin.ticket.ui.i18n.Strings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Lazy-list item content, called with the item's scope.
 */
internal class RoamingHeaderItem(
    private val scope: CoroutineScope,
    private val repo: RouterRepository,
    private val loading: MutableState<Boolean>,
    private val routers: MutableState<List<RoamingRouter>>,
    private val message: MutableState<Pair<Boolean, String>?>,
    private val vouchers: MutableState<List<RoamingVoucher>>,
    private val sessions: MutableState<List<RoamingSession>>
) {
    @Composable
    operator fun invoke(p1: LazyItemScope) {
        // The refresh action is enabled only while loading.value is false, and each tap starts a
        // separate coroutine in scope.
        JpScreenHeader(
            title = Strings.tr("Roaming", "Roaming"),
            subtitle = Strings.tr(
                "Un code, tous vos sites : vos clients se connectent sur n'importe lequel de vos routeurs.",
                "One code, all your sites."
            ),
            actionIcon = {
                TextButton(onClick = { scope.launch { reload(repo, loading, routers, message, vouchers, sessions) } }, enabled = !loading.value) { Text(Strings.tr("Rafraîchir", "Refresh")) }
            }
        )
    }
}
