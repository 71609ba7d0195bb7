/*
 * Disables running telnet and ftp services and adds WAN input drop rules for DNS, each only when
 * its option is set. It returns a summary of the changes made, or null when nothing changed.
 */
package com.obtelin.ticket.data.setup

import com.obtelin.ticket.data.routeros.MikrotikClient
import kotlin.jvm.internal.Ref

// Durcissement : ferme telnet/ftp et bloque le DNS du routeur côté WAN.
internal class RouterSetupHardeningStep(
    private val options: RouterAutoSetup.Options,
    private val client: MikrotikClient,
    private val wanOut: Ref.ObjectRef<String>,
) : suspend () -> String? {
    override suspend fun invoke(): String? {
        val d = mutableListOf<String>()
        if (options.hardenServices) {
            // A failed listing counts as empty, so nothing is disabled. A failed disable throws
            // and aborts the step.
            val services = client.listServices().getOrDefault(emptyList())
            services.filter { it.name in setOf("telnet", "ftp") && !it.disabled }.forEach {
                client.setServiceEnabled(it.id, false).getOrThrow(); d += "${it.name} fermé"
            }
        }
        if (options.protectDns) {
            val rules = client.listTable("/ip/firewall/filter").getOrDefault(emptyList())
            listOf("udp", "tcp").forEach { proto ->
                val c = "jpc-setup dns-$proto"
                // Rules are matched by comment, so a rerun skips protocols that are already
                // blocked instead of adding duplicates.
                if (rules.any { it["comment"] == c }) return@forEach
                // The interface name is read from wanOut at this point, so wanOut must hold the
                // WAN interface before invoke runs.
                client.addRow("/ip/firewall/filter", mapOf(
                    "chain" to "input", "in-interface" to wanOut.element, "protocol" to proto,
                    "dst-port" to "53", "action" to "drop", "comment" to c)).getOrThrow()
                d += "DNS $proto protégé"
            }
        }
        return d.joinToString(" · ").ifBlank { null }
    }
}
