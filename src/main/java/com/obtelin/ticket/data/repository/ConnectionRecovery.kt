/*
 * Resets the connection, then probes until one reports online or three tries end, passing each
 * result to update and stopping as soon as isCurrent is false.
 */
package com.obtelin.ticket.data.repository

import com.obtelin.ticket.domain.model.RouterReachability
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun recoverRouterConnection(
    reset: suspend () -> Unit,
    probe: suspend () -> RouterReachability,
    isCurrent: () -> Boolean,
    update: (RouterReachability?) -> Unit,
    pause: suspend (Long) -> Unit = { delay(it) },
) {
    if (!isCurrent()) return
    update(null)
    reset()
    // Up to three probes, each limited to 30 s, with growing pauses between them.
    repeat(3) { attempt ->
        val reachability = withTimeoutOrNull(30_000) { probe() }
        // Checked after the probe, so a superseded run never calls update.
        if (!isCurrent()) return
        // A timed-out probe reports null.
        update(reachability)
        if (reachability?.online == true) return
        // Pauses 2 s after the first probe and 5 s after the second, with none after the last.
        if (attempt < 2) pause(if (attempt == 0) 2_000 else 5_000)
    }
}
