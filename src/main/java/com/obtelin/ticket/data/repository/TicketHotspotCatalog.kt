/*
 * Pairs the hotspot servers with a set of profile names, where each name appears once.
 */
package com.obtelin.ticket.data.repository

import com.obtelin.ticket.domain.model.HotspotServer

data class TicketHotspotCatalog(val servers: List<HotspotServer>, val profiles: Set<String>)
