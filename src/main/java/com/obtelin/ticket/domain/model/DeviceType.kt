/*
 * Lists the fixed set of device kinds the domain model tells apart.
 */
package com.obtelin.ticket.domain.model

enum class DeviceType {
    ANTENNA,
    ROUTER,
    SWITCH,
    CLIENT
}
