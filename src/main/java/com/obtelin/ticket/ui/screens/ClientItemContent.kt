/*
 * Draws one row of a lazy list of Wi-Fi clients: it picks the client at the given index, shows
 * SignalBars for its signal, a title and a detail line, and then two text buttons. All screen
 * state is held in MutableState holders that come in through the constructor. The row only hands
 * these holders on to the click handlers, ClientAction2 and ClientAction3, and never writes them
 * itself.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.obtelin.ticket.data.wifi.WifiService

import kotlinx.coroutines.CoroutineScope

/**
 * Implements the composable (LazyItemScope, Int) item-content function type, so an instance can be
 * passed where a lazy list expects item content; the state holders are shared references.
 */
private class ClientItemContent(
    private val items: List<WifiService.Client>,
    private val coroutineScope: CoroutineScope,
    private val wifi: WifiService,
    private val currentStack: WifiService.Stack?,
    private val loadingState: androidx.compose.runtime.MutableState<Boolean>,
    private val stackState: androidx.compose.runtime.MutableState<WifiService.Stack?>,
    private val radiosState: androidx.compose.runtime.MutableState<List<WifiService.Radio>>,
    private val clientsState: androidx.compose.runtime.MutableState<List<WifiService.Client>>,
    private val blockedState: androidx.compose.runtime.MutableState<List<WifiService.BlockedClient>>,
    private val messageState: androidx.compose.runtime.MutableState<String?>,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie in 0 until items.size, or the list lookup throws.
        val c = items[index]

        // clip comes before background so the surface colour follows the 14 dp rounded corners;
        // padding comes after it so the padded margin is coloured too.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(MaterialTheme.colorScheme.surface)
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The signal is passed on as it is, null included.
            SignalBars(c.signal)

            // weight(1f) gives the text column all the width the bars and buttons leave, which
            // pushes both buttons to the row's end.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 12.dp),
            ) {
                // A blank ip makes the title fall back to the MAC.
                Text(c.ip.ifBlank { c.mac }, fontWeight = FontWeight.SemiBold)
                // The MAC is listed only when the ip is non-blank, so it never shows twice; signal
                // -60 becomes "-60 dBm"; a blank rate is dropped, and listOfNotNull drops null
                // entries before the rest are joined with " · ".
                Text(
                    listOfNotNull(
                        c.mac.takeIf { c.ip.isNotBlank() },
                        c.signal?.let { "$it dBm" },
                        c.rate.takeIf { it.isNotBlank() },
                        c.uptime,
                        c.iface,
                    ).joinToString(" · "),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            TextButton(
                onClick = remember(coroutineScope, wifi, currentStack, c) {
                    ClientAction2(
                        coroutineScope = coroutineScope,
                        wifi = wifi,
                        currentStack = currentStack,
                        c = c,
                        loadingState = loadingState,
                        stackState = stackState,
                        radiosState = radiosState,
                        clientsState = clientsState,
                        blockedState = blockedState
                    )
                },
            ) { ButtonLabel582811895() }
            TextButton(
                onClick = remember(coroutineScope, wifi, currentStack, c) {
                    // Unlike the first button's handler, this one also receives messageState.
                    ClientAction3(
                        coroutineScope = coroutineScope,
                        wifi = wifi,
                        currentStack = currentStack,
                        c = c,
                        messageState = messageState,
                        loadingState = loadingState,
                        stackState = stackState,
                        radiosState = radiosState,
                        clientsState = clientsState,
                        blockedState = blockedState
                    )
                },
            ) { ButtonLabel1304523022() }
        }
    }
}
