/*
 * Builds a coroutine body that runs router discovery, stores the result and an empty flag, or an
 * error message, in caller-owned states, and always clears the busy flag.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.routeros.DiscoveredRouter
import com.obtelin.ticket.data.routeros.RouterScanner
import kotlinx.coroutines.CoroutineScope

internal fun routerDetectLambda(
    scanner: RouterScanner,
    found: MutableState<List<DiscoveredRouter>>,
    detectedEmpty: MutableState<Boolean>,
    detectError: MutableState<String>,
    detecting: MutableState<Boolean>,
): suspend CoroutineScope.() -> Unit = {
    try {
        found.value = scanner.discover()
        detectedEmpty.value = found.value.isEmpty()
    } catch (e: Throwable) {
        detectError.value = e.message ?: "Detection echouee"
    } finally {
        // Runs after success or failure, so detecting never stays true.
        detecting.value = false
    }
}
