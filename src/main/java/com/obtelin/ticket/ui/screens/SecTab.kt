/*
 * Three fixed tab choices, with ordinals in declaration order: SHIELD, BLOCKED, VPN.
 */
package com.obtelin.ticket.ui.screens

enum class SecTab {
    SHIELD,
    BLOCKED,
    VPN
}
