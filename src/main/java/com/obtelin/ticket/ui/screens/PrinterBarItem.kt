/*
 * Wraps the Bluetooth printer bar as a lazy-list item bound to a printer state owned by the
 * caller.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.obtelin.ticket.ui.components.BluetoothPrinterBar

internal fun PrinterBarItem(printer: MutableState<String?>): @Composable LazyItemScope.() -> Unit = @Composable {
    // Each selection writes straight back to that state.
    BluetoothPrinterBar(printer.value, { printer.value = it })
}
