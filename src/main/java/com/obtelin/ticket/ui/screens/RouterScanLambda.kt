/*
 * Builds a coroutine body that scans a typed prefix plus the scanner's own prefixes, merges the
 * hits into found, and sets the empty flag or an error, always clearing scanning.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.routeros.DiscoveredRouter
import com.obtelin.ticket.data.routeros.RouterScanner
import kotlinx.coroutines.CoroutineScope

internal fun routerScanLambda(
    scanner: RouterScanner,
    subnet: MutableState<String>,
    found: MutableState<List<DiscoveredRouter>>,
    detectedEmpty: MutableState<Boolean>,
    scanError: MutableState<String>,
    scanning: MutableState<Boolean>,
): suspend CoroutineScope.() -> Unit = {
    try {
        // Keeps insertion order, so the typed prefix is scanned first, and a prefix that is also
        // returned by subnetPrefixes is scanned only once.
        val prefixes = LinkedHashSet<String>()
        // A typed subnet is only used when it is a three-octet prefix
        subnet.value.trim()
            .takeIf { typed -> typed.count { it == '.' } == 2 }
            ?.let { prefixes.add(it) }
        prefixes.addAll(scanner.subnetPrefixes())
        // A failure in any scan skips the merge and leaves found unchanged.
        val results = prefixes.flatMap { scanner.scan(it) }
        // Merge with earlier results, one entry per host
        found.value = (found.value + results).distinctBy { it.host }
        detectedEmpty.value = found.value.isEmpty()
    } catch (e: Throwable) {
        scanError.value = e.message ?: "Scan echoue"
    } finally {
        scanning.value = false
    }
}
