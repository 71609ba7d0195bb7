package com.obtelin.ticket.data.monitor

import kotlinx.serialization.Serializable

/**
 * An alert entry for a router.
 *
 * @property online whether the router is online.
 * @property kind kind of the alert; defaults to [AlertKind.ONLINE] or [AlertKind.OFFLINE] from [online].
 * @property detail extra text for the alert. May be blank.
 */
@Serializable
data class RouterAlert(
    val routerId: String,
    val routerName: String,
    val online: Boolean,
    val epochMs: Long,
    val kind: AlertKind = if (online) AlertKind.ONLINE else AlertKind.OFFLINE,
    val detail: String = "",
)
