/*
 * Gathers connection facts and check results for one network diagnosis.
 */
package com.obtelin.ticket.data.boost

data class NetDiagnosis(
    val isp: Isp,
    val wanIp: String,
    val gateway: String,
    val wan: List<String>,
    val v7: Boolean,
    val version: String,
    val latencyMs: Long?,
    val checks: List<NetCheck>,
) {
    /**
     * OK and INFO checks are not counted.
     */
    val problems: Int get() = checks.count { it.state == CheckState.BAD || it.state == CheckState.WARN }
}
