/*
 * Refreshes the shared printer list and drops a stale saved choice. Without Bluetooth permission,
 * the list is emptied and the selection is kept. Otherwise, the list comes from the printer
 * service, and an unmatched address is cleared in preferences and through onSelected.
 */
package com.obtelin.ticket.ui.components

import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.data.print.EscPosPrinterService
import com.obtelin.ticket.platform.PrinterDevice

// Reloads the list of paired printers for the Bluetooth printer bar and
// clears the current selection once it no longer matches a paired device.
internal class BluetoothPrinterReload(
    private val printer: EscPosPrinterService,
    private val selectedAddress: String?,
    private val prefs: AppPreferences,
    private val onSelected: (String?) -> Unit,
    private val printers: MutableState<List<PrinterDevice>>,
) {
    suspend operator fun invoke() {
        if (!printer.hasBluetoothPermission()) {
            printers.value = emptyList()
            return
        }
        printers.value = printer.pairedPrinters()
        // Keep the saved selection only if it still resolves to a paired device.
        val saved = selectedAddress
        // A null or blank address counts as no selection, so nothing is checked or cleared.
        if (!saved.isNullOrBlank()) {
            val stillThere = printers.value.any { it.address == saved }
            if (!stillThere) {
                // Preferences are cleared before the callback runs, so the stored address is
                // already gone when the caller reacts.
                prefs.printerAddress = ""
                onSelected(null)
            }
        }
    }
}
