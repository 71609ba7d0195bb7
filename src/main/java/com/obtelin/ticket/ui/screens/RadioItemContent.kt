/*
 * Draws one radio entry of a lazy list: it reads the radio at the given index and wraps it in a
 * JpCard whose body is a RadioCardContent built from that radio and the screen's shared state
 * holders.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.obtelin.ticket.data.wifi.WifiService
import com.obtelin.ticket.ui.components.JpCard

import kotlinx.coroutines.CoroutineScope

private class RadioItemContent(
    private val items: List<WifiService.Radio>,
    private val coroutineScope: CoroutineScope,
    private val wifi: WifiService,
    private val currentStack: WifiService.Stack?,
    private val clientsState: androidx.compose.runtime.MutableState<List<WifiService.Client>>,
    private val messageState: androidx.compose.runtime.MutableState<String?>,
    private val loadingState: androidx.compose.runtime.MutableState<Boolean>,
    private val stackState: androidx.compose.runtime.MutableState<WifiService.Stack?>,
    private val radiosState: androidx.compose.runtime.MutableState<List<WifiService.Radio>>,
    private val blockedState: androidx.compose.runtime.MutableState<List<WifiService.BlockedClient>>,
    private val editingState: androidx.compose.runtime.MutableState<EditingRadio?>,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie in 0 until items.size, or the lookup throws.
        val r = items[index]

        // animateContentSize makes the card animate to its new size when its content grows or
        // shrinks.
        JpCard(
            modifier = Modifier.animateContentSize(),
            content = RadioCardContent(
                r = r,
                coroutineScope = coroutineScope,
                wifi = wifi,
                currentStack = currentStack,
                clientsState = clientsState,
                messageState = messageState,
                loadingState = loadingState,
                stackState = stackState,
                radiosState = radiosState,
                blockedState = blockedState,
                editingState = editingState
            ),
        )
    }
}
