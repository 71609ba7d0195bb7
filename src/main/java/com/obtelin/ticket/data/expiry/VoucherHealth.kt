/*
 * Verdicts returned by VoucherClassifier.classify; needsAttention is true only for
 * expired-but-active, used-without-expiry and unreadable-date vouchers.
 */
package com.obtelin.ticket.data.expiry

/** Classification verdicts for a voucher; [needsAttention] marks the ones to report. */
enum class VoucherHealth(val needsAttention: Boolean) {
    NEW(false),
    RUNNING(false),
    EXPIRED_STILL_ACTIVE(true),
    USED_WITHOUT_EXPIRY(true),
    UNREADABLE_DATE(true),
    PROFILE_WITHOUT_ENGINE(false),
    EXPIRED_RETAINED(false),
    NOTICE_RESIDUE(false),
    DISABLED(false),
    UNMANAGED(false),
}
