/*
 * Forwards to listUserProfiles and returns its Result of HotspotUserProfile entries without
 * changes.
 */
package com.obtelin.ticket.data.routeros

import com.obtelin.ticket.domain.model.HotspotUserProfile

internal suspend fun MikrotikClient.listUserProfilesResult(): Result<List<HotspotUserProfile>> =
    listUserProfiles()
