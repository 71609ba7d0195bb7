/*
 * The roaming hotspot of the account, as the roaming screen reads and changes it through the VPS
 * API: the account's routers with their roaming switch, the shared pool of roaming tickets (made
 * in batches, blocked, deleted) and the client sessions that roaming routers report.
 */
package com.obtelin.ticket.data.repository

import com.obtelin.ticket.data.cloud.RoamingGenerateRequest
import com.obtelin.ticket.data.cloud.RoamingGenerated
import com.obtelin.ticket.data.cloud.RoamingProfile
import com.obtelin.ticket.data.cloud.RoamingRouters
import com.obtelin.ticket.data.cloud.RoamingSessions
import com.obtelin.ticket.data.cloud.RoamingVouchers

suspend fun RouterRepository.roamingRouters(): Result<RoamingRouters> = vps { roamingRouters() }

suspend fun RouterRepository.roamingVouchers(): Result<RoamingVouchers> = vps { roamingVouchers() }

suspend fun RouterRepository.roamingSessions(): Result<RoamingSessions> = vps { roamingSessions() }

/** Turns roaming on or off on the account's router [routerId] (its cloud id). */
suspend fun RouterRepository.setRoaming(routerId: Int, enable: Boolean): Result<Unit> =
    vps { roamingRouterAction(routerId.toString(), enable) }

suspend fun RouterRepository.roamingVoucherAction(id: Int, action: String): Result<Unit> = vps { roamingVoucherAction(id, action) }

suspend fun RouterRepository.roamingDeleteVoucher(id: Int): Result<Unit> = roamingVoucherAction(id, "delete")

/**
 * Makes [count] roaming tickets named [prefix] plus [length] characters, each its own password,
 * under the profile [batchName]: [sessionTimeoutSeconds] of validity, [dataLimitGb] of data (0 =
 * none), [rateLimit], [deviceLimit] devices at once and [price].
 */
suspend fun RouterRepository.roamingGenerate(
    count: Int,
    prefix: String,
    length: Int,
    batchName: String,
    sessionTimeoutSeconds: Int,
    dataLimitGb: Double,
    rateLimit: String,
    deviceLimit: Int,
    price: Int,
): Result<RoamingGenerated> = vps {
    roamingGenerate(
        RoamingGenerateRequest(
            count = count,
            prefix = prefix,
            length = length,
            profile = RoamingProfile(
                name = batchName,
                validitySeconds = sessionTimeoutSeconds.toLong(),
                dataLimitBytes = if (dataLimitGb > 0) (dataLimitGb * 1_073_741_824).toLong() else null,
                rateLimit = rateLimit.ifBlank { null },
                sharedUsers = deviceLimit,
                price = price.toDouble(),
            ),
        ),
    )
}
