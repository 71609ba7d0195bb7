/*
 * Renders the identity and time section of auto-setup and writes the router name and the chosen
 * chip value back into caller-owned state.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.obtelin.ticket.ui.components.JpSectionHeader
import com.obtelin.ticket.ui.i18n.Strings

@Composable
internal fun ColumnScope.AutoSetupIdentityContent(
    identity: MutableState<String>,
    tz: MutableState<String>,
) {
    JpSectionHeader(Strings.tr("Identité et heure", "Identity & time"))
    Field(identity.value, Strings.tr("Nom du routeur", "Router name")) {
        // The only limit is a 32-character cap, so spaces and symbols pass through unchanged.
        identity.value = it.take(32)
    }
    Text(
        Strings.tr("Fuseau horaire (expiration des jetons)", "Time zone"),
        style = MaterialTheme.typography.labelLarge,
    )
    // The state takes whatever value the chip row reports, and no check against TIMEZONES happens
    // here.
    ChipRow(TIMEZONES, tz.value) {
        tz.value = it
    }
}
