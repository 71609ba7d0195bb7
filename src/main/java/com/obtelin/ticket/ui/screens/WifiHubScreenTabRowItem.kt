/*
 * Renders a two-tab row as a lazy-list item, with tab selection held in tabDelegate rather than
 * locally, so whoever owns that state sees every switch. The second tab's label is built from
 * clientsDelegate.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.obtelin.ticket.data.wifi.WifiService

// Linha de abas: 0 = primeira aba, 1 = aba de clientes.
internal class WifiHubScreenTabRowItem(
    private val tabDelegate: MutableState<Int>,
    private val clientsDelegate: MutableState<List<WifiService.Client>>,
) : @Composable (LazyItemScope) -> Unit {
    /**
     * Delegated to tabDelegate: reading it inside invoke subscribes this item to recomposition,
     * and assigning it writes the shared value.
     */
    private var tab: Int by tabDelegate

    @Composable
    override fun invoke(
        itemScope: LazyItemScope
    ) {
        TabRow(
            selectedTabIndex = tab,
        ) {
            // Each onClick lambda is remembered with tabDelegate as key, so it stays the same
            // across recompositions until a different state object is passed in.
            Tab(
                selected = tab == 0,
                onClick = remember(tabDelegate) {
                    {
                        tab = 0
                    }
                },
                text = WifiHubScreenTabRowItemFun1,
            )
            Tab(
                selected = tab == 1,
                onClick = remember(tabDelegate) {
                    {
                        tab = 1
                    }
                },
                text = WifiHubScreenTabRowItemFun2(
                    clientsDelegate = clientsDelegate,
                ),
            )
        }
    }
}
