/*
 * Derives a remote-access verdict from WAN facts; feasibility is recomputed on each read and uses
 * only internetOk and natKind, never the address, DNS or DDNS fields.
 */
package com.obtelin.ticket.domain.model

/**
 * WAN-side facts. Pure value type.
 *
 * @param natKind "public", "cgnat" or "private"; any other value yields [RemoteFeasibility.UNKNOWN].
 */
data class RemoteAccessDiagnosis(
    val internetOk: Boolean,
    val publicAddress: String,
    val dnsName: String,
    val ddnsEnabled: Boolean,
    val natKind: String,
) {
    /** The facts on one line: Internet, NAT kind, public address and DDNS name when known. */
    val summary: String
        get() = listOfNotNull(
            "Internet : " + if (internetOk) "oui" else "non",
            "NAT : $natKind",
            publicAddress.takeIf { it.isNotBlank() }?.let { "adresse publique : $it" },
            dnsName.takeIf { it.isNotBlank() && ddnsEnabled }?.let { "DDNS : $it" },
        ).joinToString(" · ")

    /** Feasibility verdict — never optimistic when behind CGNAT/private. */
    val feasibility: RemoteFeasibility
        get() = when {
            // Checked first, so with internetOk false even natKind "public" yields NO_INTERNET.
            !internetOk -> RemoteFeasibility.NO_INTERNET
            natKind == "public" -> RemoteFeasibility.DIRECT_POSSIBLE
            natKind == "cgnat" || natKind == "private" -> RemoteFeasibility.VPN_ONLY
            else -> RemoteFeasibility.UNKNOWN
        }
}
