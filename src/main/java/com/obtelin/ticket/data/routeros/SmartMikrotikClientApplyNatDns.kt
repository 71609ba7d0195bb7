/*
 * Captures WAN interface and DNS servers, deferring the applyNatDns call until a client is
 * supplied.
 */
package com.obtelin.ticket.data.routeros

internal fun applyNatDnsRequest(wanInterface: String, dnsServers: String): suspend (MikrotikClient) -> Result<Unit> =
    { client -> client.applyNatDns(wanInterface, dnsServers) }
