/*
 * Runs the L2TP server setup and returns its result text, rethrowing any failure.
 */
package com.obtelin.ticket.ui.screens

import com.obtelin.ticket.data.security.VpnService

internal suspend fun setupL2tp(vpn: () -> VpnService): String{
    return vpn().setupL2tp().getOrThrow()
}
