/*
 * Reads the current MAC and label state values and passes them to the service's bypassRouter call.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState

import com.obtelin.ticket.data.hotspot.BypassService

private suspend fun BypassService.bypassRouterCall(mac: MutableState<String>, label: MutableState<String>) =
    bypassRouter(mac.value, label.value)
