/*
 * Sets visible to true; being suspend, it can only run inside a coroutine.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState

private suspend fun routerVisibleEffect(visible: MutableState<Boolean>) {
    visible.value = true
}
