/*
 * Writes the timezone and a fixed NTP server list to the router and returns a summary, or null
 * when the clock needs no change.
 */
package com.obtelin.ticket.data.setup

import com.obtelin.ticket.data.routeros.MikrotikClient

// Horloge + NTP.
internal class RouterSetupClockStep(
    private val audit: RouterAutoSetup.Audit,
    private val options: RouterAutoSetup.Options,
    private val client: MikrotikClient,
) : suspend () -> String? {
    private val wantedNtp = "162.159.200.123,216.239.35.0,pool.ntp.org"
    override suspend fun invoke(): String? {
        val tzChanged = options.timezone.isNotBlank() && options.timezone != audit.timezone
        val ntpGood = audit.ntpEnabled
        // Every other case rewrites both values. For example, NTP off with an unchanged timezone
        // still calls setClock.
        if (ntpGood && !tzChanged) return null
        client.setClock(options.timezone, wantedNtp).getOrThrow()
        return "${options.timezone} · NTP $wantedNtp"
    }
}
