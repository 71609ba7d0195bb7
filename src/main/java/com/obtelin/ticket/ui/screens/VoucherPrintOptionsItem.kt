/*
 * Renders a lazy-list card where the user names the printed document and, on request, edits print
 * settings. All state lives in MutableState holders owned by the caller. The name field writes
 * documentName directly. Each option control instead builds a changed copy of the current
 * VoucherPrintOptions and hands it, together with prefs and the options holder, to the caller's
 * updateOptions callback, which decides how the change is stored and applied. The options section
 * is composed only while showOptions is true.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.ui.components.JpCard
import com.obtelin.ticket.ui.print.VoucherPrintOptions
import com.obtelin.ticket.ui.theme.ObteLinSpacing

/**
 * Card for naming the printed document and, when expanded, adjusting the print options.
 * Every option change goes through [updateOptions] together with [prefs] and [options].
 */
@Composable
internal fun LazyItemScope.VoucherPrintOptionsItem(
    prefs: AppPreferences,
    documentName: MutableState<String>,
    showOptions: MutableState<Boolean>,
    options: MutableState<VoucherPrintOptions>,
    updateOptions: (AppPreferences, MutableState<VoucherPrintOptions>, VoucherPrintOptions) -> Unit,
) {
    JpCard(padding = ObteLinSpacing.sm) {
        Text("Personnalisation du document", fontWeight = FontWeight.SemiBold)
        // Input past the limit is cut rather than rejected, so pasting 70 characters keeps only
        // the first 60.
        OutlinedTextField(
            value = documentName.value,
            // The document name is limited to 60 characters
            onValueChange = { documentName.value = it.take(60) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Nom du document") },
            singleLine = true,
        )
        // This only flips the shared flag. Hiding the section leaves every value in options
        // unchanged.
        OutlinedButton(onClick = { showOptions.value = !showOptions.value }) {
            Text(if (showOptions.value) "Masquer les options" else "Options d\u2019impression")
        }
        if (showOptions.value) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The checked state is read from options.value and never assigned here, so the box
                // shows the new state only once updateOptions puts the copy into options.
                Checkbox(
                    checked = options.value.showPrice,
                    onCheckedChange = { updateOptions(prefs, options, options.value.copy(showPrice = it)) },
                )
                Text("Afficher le prix")
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // copy changes one field and carries the rest over from the current value, so
                // toggling cutGuides leaves showPrice, monochrome and footer as they were.
                Checkbox(
                    checked = options.value.cutGuides,
                    onCheckedChange = { updateOptions(prefs, options, options.value.copy(cutGuides = it)) },
                )
                Text("Rep\u00e8res de d\u00e9coupe")
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(
                    checked = options.value.monochrome,
                    onCheckedChange = { updateOptions(prefs, options, options.value.copy(monochrome = it)) },
                )
                Text("Noir et blanc \u2022 \u00e9conomie d\u2019encre")
            }
            // Every keystroke goes through updateOptions after truncation. The counter reads the
            // stored footer, so typing 130 characters shows 120/120.
            OutlinedTextField(
                value = options.value.footer,
                // The footer is limited to 120 characters
                onValueChange = { updateOptions(prefs, options, options.value.copy(footer = it.take(120))) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Pied de page") },
                supportingText = { Text("${options.value.footer.length}/120") },
            )
            // This static note is shown only while the options section is expanded.
            Text(
                "Ces r\u00e9glages concernent le PDF et l\u2019impression syst\u00e8me. Le Bluetooth utilise son format texte.",
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
