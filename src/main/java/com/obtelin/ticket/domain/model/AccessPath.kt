/*
 * Declares three access modes, AUTO, LAN and VPN, as plain constants.
 */
package com.obtelin.ticket.domain.model

enum class AccessPath {
    AUTO,
    LAN,
    VPN
}
