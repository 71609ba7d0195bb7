package com.obtelin.ticket.data.routeros

import com.obtelin.ticket.domain.model.HotspotUserProfile

/**
 * Guarda el profile de usuario hotspot en el router.
 */
public suspend fun MikrotikClient.saveUserProfile(profile: HotspotUserProfile): Result<Unit> = saveUserProfile(profile)
