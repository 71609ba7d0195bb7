/*
 * Makes sure a srcnat masquerade rule exists for the WAN, adding one only when no existing rule
 * matches. It returns a summary of the added rule, or null if a rule was already present. An
 * addRow failure is thrown through getOrThrow.
 */
package com.obtelin.ticket.data.setup

import com.obtelin.ticket.data.routeros.MikrotikClient
import kotlin.jvm.internal.Ref

/** Masquerade WAN (ne pas doubler : idempotent sur out-interface/out-interface-list). */
internal suspend fun natStep(
    client: MikrotikClient,
    wanOut: Ref.ObjectRef<String>,
): String? {
    val nat = client.listTable("/ip/firewall/nat").getOrDefault(emptyList())
    // An enabled masquerade rule counts if it has no out-interface, targets wanOut, or sets any
    // out-interface-list.
    val hasNat = nat.any {
        it["chain"] == "srcnat" && it["action"] == "masquerade" && it["disabled"] != "true" &&
            (it["out-interface"].isNullOrBlank() || it["out-interface"] == wanOut.element || it["out-interface-list"] != null)
    }
    var out = if (hasNat) null
    else client.addRow("/ip/firewall/nat", mapOf("chain" to "srcnat", "out-interface" to wanOut.element, "action" to "masquerade", "comment" to "jpc-setup NAT")).map { "masquerade vers ${wanOut.element}" }.getOrThrow()
    return out
}
