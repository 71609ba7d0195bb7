/*
 * Carries router system status as a serializable record, with every field defaulted so partial
 * data still decodes, and derives used RAM and disk percentages from the free and total byte
 * counts.
 */
package com.obtelin.ticket.domain.model

import kotlinx.serialization.Serializable

/**
 * Usage percent is (total - free) * 100 / total in Long arithmetic, truncated; for example 1000
 * total and 250 free gives 75. A zero total yields 0.
 */
@Serializable
data class SystemResource(
    /** RouterOS identity */
    val identity: String = "MikroTik",
    /** RouterOS version string */
    val version: String = "",
    /** Board name */
    val boardName: String = "",
    /** Raw uptime string (例: "6d5h30m15s") */
    val uptime: String = "",
    /** CPU load 0-100 */
    val cpuLoadPercent: Int = 0,
    /** Free RAM en bytes */
    val freeMemory: Long = 0L,
    /** Total RAM en bytes */
    val totalMemory: Long = 0L,
    /** Free HDD en bytes */
    val freeHdd: Long = 0L,
    /** Total HDD en bytes */
    val totalHdd: Long = 0L,
) {
    /** Porcentaje de RAM usada 0-100 */
    val usedMemoryPercent: Int
        get() = if (totalMemory > 0) (((totalMemory - freeMemory) * 100) / totalMemory).toInt() else 0

    /** Porcentaje de HDD usado 0-100 */
    val usedHddPercent: Int
        get() = if (totalHdd > 0) (((totalHdd - freeHdd) * 100) / totalHdd).toInt() else 0
}
