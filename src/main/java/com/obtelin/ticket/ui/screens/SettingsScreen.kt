/*
 * The app's settings: the operator and business names, the app-lock PIN, the Bluetooth ticket
 * printer, the fleet refresh interval, the language, and the ways to the cloud account and to
 * ticket expiry. The screen owns
 * the holders its cards edit; only their own save buttons write the preferences.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.platform.AndroidRuntime
import com.obtelin.ticket.ui.components.JpCard
import com.obtelin.ticket.ui.components.JpScreenHeader
import com.obtelin.ticket.ui.components.JpSectionHeader
import com.obtelin.ticket.ui.i18n.AppLanguage
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinSpacing
import org.koin.compose.koinInject

/**
 * The holders below are seeded from the stored preferences once, when the screen enters
 * composition, and keep the user's edits across recomposition. Only the cards' own save buttons
 * write the preferences, and a card may post its confirmation into savedMsg.
 */
@Composable
fun SettingsScreen(onAccount: () -> Unit, onExpiry: () -> Unit) {
    val prefs = koinInject<AppPreferences>()
    val operatorName = remember { mutableStateOf(prefs.operatorName) }
    val businessName = remember { mutableStateOf(prefs.businessName) }
    // An empty savedMsg means no confirmation line is shown. Any card that writes non-blank text
    // adds the "✓" item at the top of the list.
    val savedMsg = remember { mutableStateOf("") }
    // The PIN field always starts empty, so the stored PIN is never placed into the field.
    val pinInput = remember { mutableStateOf("") }
    // ifBlank maps an empty or space-only stored address to null, so null is the one value that
    // means no printer chosen. For example, "" becomes null.
    val printer = remember { mutableStateOf<String?>(prefs.printerAddress.ifBlank { null }) }
    val fleetSec = remember { mutableStateOf(prefs.fleetRefreshSec) }

    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(ObteLinSpacing.screen),
        verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.md),
    ) {
        item { JpScreenHeader(Strings.tr("Paramètres", "Settings")) }
        // The confirmation item is added only for non-blank text, so a message of only spaces adds
        // no row.
        if (savedMsg.value.isNotBlank()) item {
            Text("✓ ${savedMsg.value}", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyMedium)
        }
        item {
            // The card object is built again whenever this item recomposes, but it keeps no state
            // of its own. The typed values live in the holders passed in, so they survive.
            // card(this) hands it the receiver of JpCard's content.
            val card = OperatorBusinessCardContent(prefs, operatorName, businessName, savedMsg)
            JpCard { card(this) }
        }
        item { JpCard { PinSettingsCardContent(prefs, pinInput, savedMsg) } }
        // PrinterBarItem is given directly as the item's content, and the chosen address lives in
        // the printer holder.
        item(content = PrinterBarItem(printer))
        item {
            val card = FleetRefreshCardContent(prefs, FilterChipDefaults.filterChipColors(), fleetSec, savedMsg)
            JpCard { card(this) }
        }
        item {
            JpCard {
                JpSectionHeader(Strings.tr("Langue", "Language"))
                Row(horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.xs)) {
                    // The chip matching Strings.get() is the selected one. A tap stores the enum
                    // name in lower case, so FR is stored as "fr". Strings then reads that value
                    // back from the preferences, which is why the write comes first. With no
                    // current activity, recreate is skipped.
                    listOf(AppLanguage.FR to "Français", AppLanguage.EN to "English").forEach { (language, label) ->
                        FilterChip(
                            selected = Strings.get() == language,
                            onClick = {
                                prefs.language = language.name.lowercase()
                                Strings.setLanguage(prefs.language)
                                // Every screen reads its texts when drawn: the activity is drawn again in the new language.
                                AndroidRuntime.currentActivity?.recreate()
                            },
                            label = { Text(label) },
                        )
                    }
                }
            }
        }
        item {
            JpCard {
                // Both buttons only call the navigation callbacks; this screen saves nothing for
                // them.
                OutlinedButton(onClick = onAccount, modifier = Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.medium) {
                    Text(Strings.cloudAccount)
                }
                OutlinedButton(onClick = onExpiry, modifier = Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.medium) {
                    Text(Strings.expiry)
                }
            }
        }
    }
}
