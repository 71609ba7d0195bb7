package com.obtelin.ticket.domain.model

/** Verdict from [RemoteAccessDiagnosis.feasibility]. */
enum class RemoteFeasibility {
    /** Public address with no NAT. */
    DIRECT_POSSIBLE,
    /** CGNAT/private — only via a VPN. */
    VPN_ONLY,
    /** WAN unreachable. */
    NO_INTERNET,
    /** NAT kind not recognised. */
    UNKNOWN,
}
