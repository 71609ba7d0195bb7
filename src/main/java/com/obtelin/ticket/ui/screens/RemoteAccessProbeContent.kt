/*
 * Picks the content of a probe button's row: a small 14dp spinner with the probing text while
 * probing is true, otherwise just the probe label.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.obtelin.ticket.ui.i18n.Strings

@Composable
internal fun RowScope.RemoteAccessProbeContent(probing: MutableState<Boolean>) {
    if (probing.value) {
        CircularProgressIndicator(Modifier.size(14.dp), strokeWidth = 2.dp)
        // The leading spaces keep the text apart from the spinner.
        Text("  ${Strings.probing}")
    } else {
        Text(Strings.probe)
    }
}
