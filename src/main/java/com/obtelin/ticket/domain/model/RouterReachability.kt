/*
 * Models one probe of a router over local and remote paths: it counts as online if either path
 * answered, and its latency falls into a quality tier; the defaults decode as unreachable with
 * unknown latency.
 */
package com.obtelin.ticket.domain.model

import kotlinx.serialization.Serializable

/**
 * 一次 API 探测的两路通达情况。
 *
 * @param local  本地内网是否可达
 * @param remote 远程是否可达
 * @param hasRemote 该路由是否配置了远程地址
 * @param pending 探测是否仍在进行中
 * @param latencyMs 探测耗时（毫秒）；-1 表示未探测出延迟
 */
@Serializable
data class RouterReachability(
    val local: Boolean = false,
    val remote: Boolean = false,
    val hasRemote: Boolean = false,
    val pending: Boolean = false,
    val latencyMs: Int = -1
) {
    /** 是否任一路可达 */
    val online: Boolean get() = local || remote

    /** 延迟档位：负值为未知，≤80 优，≤200 良，其余为慢 */
    val latencyQuality: LatencyQuality
        get() = when {
            // Any negative value, not only -1, counts as unknown; the checks must stay in this
            // order because each one relies on the earlier ones having excluded smaller values.
            latencyMs < 0 -> LatencyQuality.UNKNOWN
            // For example, 80 ms is excellent, while 81 ms falls through to good.
            latencyMs <= 80 -> LatencyQuality.EXCELLENT
            // For example, 200 ms is good, while 201 ms is slow.
            latencyMs <= 200 -> LatencyQuality.GOOD
            else -> LatencyQuality.SLOW
        }
}
