/*
 * Lists the four connection states, including an undetermined CHECKING state.
 */
package com.obtelin.ticket.domain.model

enum class ConnectionKind { LAN, VPN, OFFLINE, CHECKING }
