package com.obtelin.ticket.data.repository

import com.obtelin.ticket.platform.probePort

/** 單一 (host, port) 的可達性探測結果。 */
internal suspend fun probeEndpointResult(host: String, port: Int): Pair<Pair<String, Int>, Boolean> =
    (host to port) to probePort(host, port, 2500)
