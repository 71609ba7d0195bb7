/*
 * Shows router rows from the wireless registration-table path through RouterTableScreen, titling
 * each by mac-address and subtitling it with signal-strength.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.obtelin.ticket.ui.components.RouterTableScreen
import com.obtelin.ticket.ui.i18n.Strings

@Composable
fun WirelessScreen() {
    // orEmpty turns a missing field into empty text instead of null.
    RouterTableScreen(
        title = Strings.wireless,
        path = "/interface/wireless/registration-table",
        rowTitle = { row -> Text(row["mac-address"].orEmpty()) },
        rowSubtitle = { row -> Text(row["signal-strength"].orEmpty()) },
    )
}
