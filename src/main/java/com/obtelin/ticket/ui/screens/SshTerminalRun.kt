/*
 * Runs one console command through the repository and reports through two shared states: busy
 * stays true for the whole call and is always reset in finally, and output echoes the command with
 * a waiting marker before showing the result.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState

import com.obtelin.ticket.data.repository.RouterRepository

import java.util.concurrent.CancellationException

import kotlinx.coroutines.withTimeoutOrNull

private suspend fun runSshCommand(
    trimmed: String,
    repo: RouterRepository,
    siteId: String?,
    busy: MutableState<Boolean>,
    output: MutableState<String>,
) {
    busy.value = true
    output.value = "> $trimmed\n\n..."
    try {
        // After 30,000 ms withTimeoutOrNull yields null, so the timeout notice becomes the shown
        // result.
        val result = withTimeoutOrNull(30_000) { repo.consoleRun(trimmed) }
            ?: "Délai dépassé. Vérifiez l’état du routeur avant de relancer une action."
        // Only show the result if the user is still on the same router
        if (repo.getActiveRouter()?.id == siteId) {
            output.value = "> $trimmed\n\n$result"
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the calling coroutine still stops; the generic Exception
        // handler below would otherwise catch it.
        throw e
    } catch (e: Exception) {
        if (repo.getActiveRouter()?.id == siteId) {
            output.value = "Erreur : ${e.message}"
        }
    } finally {
        busy.value = false
    }
}
