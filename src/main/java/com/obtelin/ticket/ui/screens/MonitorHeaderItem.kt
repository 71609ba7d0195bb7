/*
 * Builds the monitor screen header as a lazy list item, showing a small spinner at its end while
 * the shared loading flag is true.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.obtelin.ticket.ui.components.JpScreenHeader
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinColors

/**
 * Reading loading.value during composition subscribes to it, so toggling the state recomposes the
 * header.
 */
private class MonitorHeaderItem(private val loading: MutableState<Boolean>) {
    @Composable
    operator fun LazyItemScope.invoke() {
    JpScreenHeader(
        title = Strings.monitor,
        endContent = {
            if (loading.value) {
                CircularProgressIndicator(Modifier.size(24.dp), color = ObteLinColors.magenta, strokeWidth = 2.dp)
            }
        }
    )
    }
}
