package com.obtelin.ticket.data.repository

import com.obtelin.ticket.data.routeros.MikrotikClient

/** A RouterOS session bound to a router, used for provisioning. */
class LocalProvisioningSession internal constructor(
    val routerId: String,
    internal val client: MikrotikClient,
)
