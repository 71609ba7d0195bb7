/*
 * Deletes the selected router through the repository, keeping a busy flag raised while the call
 * runs.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState
import kotlin.coroutines.cancellation.CancellationException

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
    // A failure is reported through error and the caller is only notified on success.
    val failure = try {
        repository.deleteRouterEverywhere(config.id)
        null
    } catch (e: CancellationException) {
        busy.value = false
        throw e
    } catch (e: Exception) {
        e
    }
    // busy is lowered before onDeleted runs, so the callback sees the idle state.
    busy.value = false
    if (failure != null) {
        error.value = failure.message ?: failure.toString()
        return
    }
    onDeleted()
}
