/*
 * Shows the speed-test button text, which switches between an in-progress label and a rerun label
 * on the running flag, each in French and English through Strings.tr.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.obtelin.ticket.ui.i18n.Strings

/** Label for the speed-test button — bilingual. */
@Composable
internal fun RowScope.SpeedButtonLabel(running: Boolean) {
    Text(
        if (running) Strings.tr("Mesure en cours…", "Measuring…")
        else Strings.tr("Relancer le test de vitesse", "Run speed test again")
    )
}
