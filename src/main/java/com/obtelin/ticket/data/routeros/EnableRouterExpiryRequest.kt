/*
 * Passes all seven settings, in declared order and unchanged, to the client's enableRouterExpiry;
 * nothing here checks prices, flags or retentionDays, so callers must supply valid values.
 */
package com.obtelin.ticket.data.routeros

internal suspend fun enableRouterExpiryRequest(
    client: MikrotikClient,
    profileName: String,
    validity: String,
    price: String,
    sellingPrice: String,
    lockUser: Boolean,
    notice: Boolean,
    retentionDays: Int,
): Result<Unit> = client.enableRouterExpiry(profileName, validity, price, sellingPrice, lockUser, notice, retentionDays)
