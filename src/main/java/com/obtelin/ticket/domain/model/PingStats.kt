package com.obtelin.ticket.domain.model

import kotlinx.serialization.Serializable

/**
 * 一次 ping 采样结果。
 * 单位：target=主机；sent/received=包数量；timesMs=每个应答包的 RTT（毫秒）。
 */
@Serializable
data class PingStats(
    val target: String,
    val sent: Int,
    val received: Int,
    val timesMs: List<Int> = emptyList(),
) {
    /** 丢包率（百分比），sent 不大于 0 时为 0 */
    val lossPercent: Int get() = if (sent <= 0) 0 else ((sent - received) * 100) / sent

    /** 最小 RTT（毫秒），无应答包时为空 */
    val minMs: Int? get() = timesMs.minOrNull()

    /** 平均 RTT（毫秒），无应答包时为空 */
    val avgMs: Int? get() = if (timesMs.isEmpty()) null else timesMs.sum() / timesMs.size

    /** 最大 RTT（毫秒），无应答包时为空 */
    val maxMs: Int? get() = timesMs.maxOrNull()
}
