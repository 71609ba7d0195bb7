/*
 * Renders one row of a lazy list of devices. invoke looks up the device at the given index and
 * wraps its content in a JpCard. All the shared state holders, the coroutine scope, the
 * repository, the URL callback and the clipboard are passed unchanged to LanDevicesScreen3_1_8_1.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager

import com.obtelin.ticket.data.cloud.VpsDevice
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.ui.components.JpCard

import kotlinx.coroutines.CoroutineScope

class LanDevicesItemContent(private val items: List<VpsDevice>, private val gateway: String, private val accessStatesDelegate: MutableState<*>, private val coroutineScope: CoroutineScope, private val repo: RouterRepository, private val onOpenUrl: (String) -> Unit, private val clipboard: ClipboardManager, private val busyDelegate: MutableState<*>, private val infoDelegate: MutableState<*>, private val onLanDelegate: MutableState<*>, private val errorDelegate: MutableState<*>, private val extendingDelegate: MutableState<*>, private val toRemoveDelegate: MutableState<*>) {
    @Composable
    operator fun invoke(p1: LazyItemScope, p2: Int) {
        // The index must lie within items, so the list has to be built with items.size as its
        // count.
        val it = items[p2]
        JpCard {
            // The content object is built anew on each composition and invoked with the card's own
            // scope.
            LanDevicesScreen3_1_8_1(it, gateway, accessStatesDelegate, coroutineScope, repo, onOpenUrl, clipboard, busyDelegate, infoDelegate, onLanDelegate, errorDelegate, extendingDelegate, toRemoveDelegate)(this)
        }
    }
}
