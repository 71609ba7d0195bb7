/*
 * Passes the plan to upsertHotspotProfile and returns its Result<String> unchanged.
 */
package com.obtelin.ticket.data.routeros

import com.obtelin.ticket.domain.model.InternetPlan

internal suspend fun MikrotikClient.runUpsertHotspotProfile(plan: InternetPlan): Result<String> = upsertHotspotProfile(plan)
