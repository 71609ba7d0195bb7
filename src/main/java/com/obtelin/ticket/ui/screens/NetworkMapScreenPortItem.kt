/*
 * Draws one port branch of the network map. It reads the item at the index as a MapPort and works
 * out whether that port's name is in the expanded set. It also looks up the port's rate pair, then
 * hands PortBranch a toggle action and a pick action. Toggling rewrites the shared expanded set by
 * port name, and picking stores the chosen device in picked.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.obtelin.ticket.data.devices.MapDevice
import com.obtelin.ticket.data.devices.MapPort

private class NetworkMapScreenPortItem(
    private val items: List<Any?>,
    private val expanded: MutableState<Set<String>>,
    private val rates: MutableState<Map<String, Pair<Long, Long>>>,
    private val picked: MutableState<MapDevice?>,
) : (LazyItemScope, Int, Composer, Int) -> Unit {

override operator fun invoke(
        `$this$items`: LazyItemScope,
        index: Int,
        `$composer`: Composer,
        `$changed`: Int,
    ) {
        sourceInformation(`$composer`, "C152@7074L22:LazyDsl.kt#428nma")
        var `$dirty` = `$changed`
        // A parameter is compared through the composer only when its incoming bits in $changed are
        // zero. Otherwise the caller's bits are kept.
        if (`$changed` and 6 == 0) {
            `$dirty` = `$dirty` or (if (`$composer`.changed(`$this$items`)) 4 else 2)
        }
        if (`$changed` and 0x30 == 0) {
            `$dirty` = `$dirty` or (if (`$composer`.changed(index)) 0x20 else 0x10)
        }
        // Skips only when the masked dirty bits match exactly and the composer reports it may
        // skip.
        if (`$dirty` and 0x93 == 0x92 && `$composer`.skipping) {
            `$composer`.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -0x25b7f321,
                `$dirty`,
                -1,
                "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)"
            )
        }
        // This is an unchecked cast, so the list must hold only MapPort values.
        val p = items.get(index) as MapPort
        `$composer`.startReplaceGroup(-1642151623)
        // Ports are matched by name, so two ports with the same name open and close together.
        val open = p.name in expanded.value
        // A port with no entry reads as (0, 0). For example, rates = {"eth1" to (5, 7)} gives (0,
        // 0) for eth0.
        val r = rates.value.get(p.name) ?: (0L to 0L)
        `$composer`.startReplaceGroup(-1746271574)
        // Bascule ouvert/fermé mémorisée selon l’état courant et le port.
        val changed = `$composer`.changed(open) or `$composer`.changedInstance(p)
        var onToggle = `$composer`.rememberedValue()
        if (changed || onToggle === Composer.Empty) {
            // A new Set is assigned each time, so readers of expanded see the change. For example,
            // {eth0} with eth0 open becomes {}.
            onToggle = { expanded.value = if (open) expanded.value - p.name else expanded.value + p.name }
            `$composer`.updateRememberedValue(onToggle)
        }
        `$composer`.endReplaceGroup()
        `$composer`.startReplaceGroup(5004770)
        var onPick = `$composer`.rememberedValue()
        // onPick depends on nothing per item, so it is built once and reused on every pass.
        if (onPick === Composer.Empty) {
            onPick = { device: MapDevice -> picked.value = device }
            `$composer`.updateRememberedValue(onPick)
        }
        `$composer`.endReplaceGroup()
        PortBranch(
            port = p,
            rate = r,
            open = open,
            onToggle = onToggle as () -> Unit,
            onPick = onPick as (MapDevice) -> Unit
        )
        `$composer`.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
}
}
