/*
 * Draws one row of the device list. It reads the item at the given index as a MapDevice, builds a
 * click action that stores that device in picked, and shows it through DeviceRow. The scope and
 * index are compared with the composer first, and the whole body is skipped when nothing changed.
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

private class NetworkMapScreenDeviceItem(
    private val items: List<Any?>,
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
        // zero. Otherwise the caller's bits are kept as they are.
        if (`$changed` and 6 == 0) {
            `$dirty` = `$dirty` or (if (`$composer`.changed(`$this$items`)) 4 else 2)
        }
        if (`$changed` and 0x30 == 0) {
            `$dirty` = `$dirty` or (if (`$composer`.changed(index)) 0x20 else 0x10)
        }
        // Skips only when the masked dirty bits match exactly and the composer reports it may
        // skip. The previously drawn row then stays unchanged.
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
        // This is an unchecked cast, so the list must hold only MapDevice values or it throws
        // ClassCastException.
        val d = items.get(index) as MapDevice
        `$composer`.startReplaceGroup(79219636)
        `$composer`.startReplaceGroup(-1633490746)
        // Action de sélection mémorisée tant que l’appareil ne change pas.
        val changed = `$composer`.changedInstance(d)
        var onClick = `$composer`.rememberedValue()
        // The lambda is rebuilt when the device instance differs from the last pass or nothing was
        // remembered yet, so a tap never picks a stale device.
        if (changed || onClick === Composer.Empty) {
            onClick = { picked.value = d }
            `$composer`.updateRememberedValue(onClick)
        }
        `$composer`.endReplaceGroup()
        // Every row drawn here is passed online = true.
        DeviceRow(
            device = d,
            online = true,
            onClick = onClick as () -> Unit
        )
        `$composer`.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
}
}
