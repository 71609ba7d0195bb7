/*
 * Labels the refresh-all control. While loading is true it shows the checking-status text, and it
 * recomposes whenever that state flips.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.obtelin.ticket.ui.i18n.Strings

@Composable
fun RowScope.RouterRefreshAllLabel(loading: MutableState<Boolean>) {
    Text(
        if (loading.value) Strings.checkingStatus else Strings.refreshAll,
    )
}
