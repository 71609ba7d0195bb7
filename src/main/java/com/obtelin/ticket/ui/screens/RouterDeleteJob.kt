/*
 * Deletes the selected router through the repository, keeping a busy flag raised while the call
 * runs.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState

import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.domain.model.RouterConfig

internal suspend fun deleteRouterAndNotify(
    router: MutableState<RouterConfig?>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    message: MutableState<String?>,
    repository: RouterRepository,
    onDeleted: () -> Unit,
) {
    // With no router selected, it returns at once without touching busy or calling onDeleted.
    val config = router.value ?: return
    busy.value = true
    error.value = null
    message.value = null
    // The outcome is ignored; the caller is notified either way.
    runCatching { repository.deleteRouterEverywhere(config.id) }
    // busy is lowered before onDeleted runs, so the callback sees the idle state.
    busy.value = false
    onDeleted()
}
