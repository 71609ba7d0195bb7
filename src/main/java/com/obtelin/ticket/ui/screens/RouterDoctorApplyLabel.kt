/*
 * Shows the Apply button's label with the number of picked entries.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.obtelin.ticket.ui.i18n.Strings

@Composable
internal fun RowScope.ApplyLabel(pickedRef: MutableState<Set<String>>) {
    // Reading pickedRef.value makes the count recompose whenever the picked set changes.
    Text(Strings.tr("Appliquer (${pickedRef.value.size})", "Apply (${pickedRef.value.size})"))
}
