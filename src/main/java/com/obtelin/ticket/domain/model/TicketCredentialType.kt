/*
 * Serializable enum of login styles that derives a comment prefix and flags from each constant,
 * plus a lenient string parser.
 */
package com.obtelin.ticket.domain.model

import kotlinx.serialization.Serializable

/**
 * Style of the login a ticket uses.
 */
@Serializable
enum class TicketCredentialType {
    /** One code shared by username and password. */
    VOUCHER_CODE,

    /** Separate username and password; password equals the username. */
    USER_PASS_SAME,

    /** Separate username and password with two different generated strings. */
    USER_PASS_DIFF,
    ;

    /** Comment prefix that tags this type (vc / up). */
    val commentPrefix: String
        get() = if (this == VOUCHER_CODE) "vc" else "up"

    /**
     * Both user/pass styles share the "up" prefix, so these flags tell the three types apart.
     */
    val isVoucherCode: Boolean get() = this == VOUCHER_CODE
    val passwordEqualsUser: Boolean get() = this == USER_PASS_SAME

    /**
     * Matching ignores case, so "pin" gives VOUCHER_CODE and "user_pass" gives USER_PASS_DIFF;
     * blank or unknown input also falls back to VOUCHER_CODE.
     */
    companion object {
        /** Lenient parse: unrecognized tokens map to VOUCHER_CODE. */
        fun parse(raw: String): TicketCredentialType = when (raw.uppercase()) {
            "USER_PASS_SAME" -> USER_PASS_SAME
            "USER_PASS_DIFF", "USER_PASS" -> USER_PASS_DIFF
            "VOUCHER_CODE", "PIN" -> VOUCHER_CODE
            else -> VOUCHER_CODE
        }
    }
}
