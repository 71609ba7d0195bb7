/*
 * Scans the LAN endlessly, raising the scanning flag around each scan and publishing results to
 * Compose state until cancelled.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.routeros.DiscoveredRouter
import com.obtelin.ticket.data.routeros.RouterScanner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Escaneo de LAN en su propio bucle, cada 75 s, con su propio indicador de
 * escaneo. Cada escaneo tiene un máximo de 15 s; si falla o vence, se conserva
 * el resultado anterior.
 */
suspend fun CoroutineScope.scanLanLoop(lanScanning: MutableState<Boolean>, scanner: RouterScanner, lanFound: MutableState<List<DiscoveredRouter>>) {
    while (true) {
        lanScanning.value = true
        val ticker = launch { while (true) delay(1000) }
        try {
            // Timeout and errors both give null, keeping the previous list.
            val found = runCatching { withTimeoutOrNull(15000) { scanLan(scanner) } }.getOrNull()
            lanFound.value = found ?: lanFound.value
        } finally {
            ticker.cancel()
            // Runs in finally, so the flag drops even on cancellation.
            lanScanning.value = false
        }
        // Waits after each scan, so cycles run at most about 90 s apart.
        delay(75_000)
    }
}
