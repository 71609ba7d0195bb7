/*
 * Turns a lazy-list item call into a composable that picks the port at the given index and draws
 * it in a card with 12 dp padding. Every row receives the same repository, scope and MutableState
 * holders, so all rows share one set of screen state.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.ui.components.JpCard

import kotlinx.coroutines.CoroutineScope

/** Renders one port row of the PortsScreen list inside a card. */
internal class PortsScreenItemContent(
    private val items: List<Port>,
    private val repo: RouterRepository,
    private val mgmt: String?,
    private val scope: CoroutineScope,
    private val wan: MutableState<String?>,
    private val message: MutableState<Pair<Boolean, String?>?>,
    private val loading: MutableState<Boolean>,
    private val bridges: MutableState<List<String>>,
    private val ports: MutableState<List<Port>>,
    private val confirm: MutableState<Pair<String, suspend () -> Unit>?>,
    private val editing: MutableState<Port?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val p = items[index]
        JpCard(padding = 12.dp) {
            PortRowContent(p, repo, mgmt, scope, wan, message, loading, bridges, ports, confirm, editing)
        }
    }
}
