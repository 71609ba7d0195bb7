/*
 * Shows the printer bar as a list item, reading the address from shared state and writing each
 * change back to it.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.obtelin.ticket.ui.components.BluetoothPrinterBar

@Composable
internal fun LazyItemScope.BluetoothPrinterItem(printerAddress: MutableState<String?>) {
  BluetoothPrinterBar(printerAddress.value, onSelected = { printerAddress.value = it })
}
