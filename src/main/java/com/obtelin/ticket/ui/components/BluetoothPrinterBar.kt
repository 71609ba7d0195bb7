/*
 * Shows a card that lists the Bluetooth printers paired with the device, keeps one of them
 * selected and sends a test print to it. The selected address is held by the caller. This
 * composable reads it through selectedAddress and changes it only through onSelected. The reload
 * function fills the device list on first composition and again on Retry or Refresh. When the
 * current choice is no longer paired, it falls back to the saved preference or to the first
 * device. Choosing from the menu also writes the address to preferences, but the fallback in
 * reload does not.
 */
package com.obtelin.ticket.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.data.print.EscPosPrinterService
import com.obtelin.ticket.platform.PrinterDevice
import com.obtelin.ticket.platform.ShareHelper
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinColors
import com.obtelin.ticket.ui.theme.ObteLinSpacing
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

/**
 * Selector reutilizable de la impresora térmica ESC/POS por Bluetooth + botón
 * de imprimir una prueba. Persiste la impresora elegida en [AppPreferences.printerAddress].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BluetoothPrinterBar(
    selectedAddress: String?,
    onSelected: (String?) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The service, preferences and share helper come from Koin. Coroutines launched in scope are
    // cancelled when this composable leaves composition.
    val printer = koinInject<EscPosPrinterService>()
    val prefs = koinInject<AppPreferences>()
    val shareHelper = koinInject<ShareHelper>()
    val scope = rememberCoroutineScope()

    // paired starts empty, so the no-printer branch shows until the first reload returns.
    var paired by remember { mutableStateOf<List<PrinterDevice>>(emptyList()) }
    var expanded by remember { mutableStateOf(false) }
    // A null testStatus hides the message line, and testOk picks its colour.
    var testStatus by remember { mutableStateOf<String?>(null) }
    var testOk by remember { mutableStateOf(true) }
    var busy by remember { mutableStateOf(false) }

    // Recarga las emparejadas; si la seleccionada ya no está, elige la guardada o la primera.
    suspend fun reload() {
        // The fresh list is assigned before the checks below, so they test the current devices and
        // not stale ones.
        paired = printer.pairedPrinters()
        // A selection that is still paired is kept as is, and onSelected is not called.
        if (selectedAddress != null && paired.any { it.address == selectedAddress }) return
        // The saved address counts only if it is non-blank and still paired. For example, a saved
        // AA with paired [BB, CC] yields null, so BB is chosen.
        val saved = prefs.printerAddress.takeIf { it.isNotBlank() && paired.any { d -> d.address == it } }
        // When no printer is paired this passes null, which disables the test button.
        onSelected(saved ?: paired.firstOrNull()?.address)
    }

    // The Unit key runs reload once each time the card enters composition. A later change to
    // selectedAddress does not rerun it.
    LaunchedEffect(Unit) { reload() }

    JpCard(modifier = modifier) {
        JpSectionHeader(Strings.bluetoothPrinter)
        // Pairing a device in system settings does not refresh this list. The user must press
        // Retry, which calls reload again.
        if (paired.isEmpty()) {
            Text(
                text = Strings.noPrinterPaired,
                color = ObteLinColors.textMuted,
                style = MaterialTheme.typography.bodySmall,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.sm),
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
            ) {
                OutlinedButton(
                    onClick = { shareHelper.openBluetoothSettings() },
                    modifier = Modifier.weight(1f),
                    shape = MaterialTheme.shapes.medium,
                ) { Text(Strings.openBluetoothSettings) }
                OutlinedButton(
                    onClick = { scope.launch { reload() } },
                    modifier = Modifier.weight(1f),
                    shape = MaterialTheme.shapes.medium,
                ) { Text(Strings.retry) }
            }
        } else {
            ExposedDropdownMenuBox(expanded = expanded, onExpandedChange = { expanded = it }) {
                // current is null when selectedAddress is not in the list, and the field then
                // shows the select-printer prompt.
                val current = paired.firstOrNull { it.address == selectedAddress }
                // The field is read-only with an empty onValueChange, so it only displays the
                // choice and anchors the menu.
                OutlinedTextField(
                    value = current?.name ?: Strings.selectPrinter,
                    onValueChange = {},
                    readOnly = true,
                    label = { Text(Strings.printer) },
                    trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable),
                    shape = MaterialTheme.shapes.medium,
                )
                ExposedDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                    paired.forEach { device ->
                        DropdownMenuItem(
                            text = { Text(device.name ?: device.address) },
                            onClick = {
                                onSelected(device.address)
                                prefs.printerAddress = device.address
                                expanded = false
                            },
                        )
                    }
                }
            }

            Row(
                horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.sm),
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
            ) {
                OutlinedButton(
                    onClick = {
                        selectedAddress?.let { address ->
                            busy = true
                            // The previous result is cleared so a stale message does not sit
                            // beside a print that is still running.
                            testStatus = null
                            scope.launch {
                                // The paper width is read from preferences at click time, so a
                                // width change applies to the next test without recomposing.
                                val result = printer.printTest(address = address, width = prefs.printerWidth)
                                result.fold(
                                    onSuccess = {
                                        testOk = true
                                        testStatus = Strings.testPrintOk
                                    },
                                    onFailure = { e ->
                                        testOk = false
                                        testStatus = e.message
                                            ?: "${Strings.testPrintFailed} ${printer.diagnose(address)}"
                                    },
                                )
                                // busy is reset after either outcome, which re-enables the button
                                // and restores its label.
                                busy = false
                            }
                        }
                    },
                    modifier = Modifier.weight(1f),
                    enabled = selectedAddress != null && !busy,
                    shape = MaterialTheme.shapes.medium,
                ) { Text(if (busy) Strings.printing else Strings.testPrint) }
                OutlinedButton(
                    onClick = { scope.launch { reload() } },
                    modifier = Modifier.weight(1f),
                    shape = MaterialTheme.shapes.medium,
                ) { Text(Strings.refresh) }
            }
        }
        // The message sits below both branches and stays until the next test print starts.
        testStatus?.let { msg ->
            Text(
                text = msg,
                color = if (testOk) ObteLinColors.success else ObteLinColors.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
