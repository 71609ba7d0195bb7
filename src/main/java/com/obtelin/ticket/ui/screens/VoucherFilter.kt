/*
 * Groups voucher health states into list filters. Each filter maps to a set of states and has a
 * label in French and English.
 */
package com.obtelin.ticket.ui.screens

import com.obtelin.ticket.data.expiry.VoucherHealth
import com.obtelin.ticket.ui.i18n.Strings

/** Filtres des tickets selon leur état (null = tous). */
internal enum class VoucherFilter(val healths: Set<VoucherHealth>?) {
    /**
     * A null set matches every voucher rather than none.
     */
    ALL(null),
    NEW(setOf(VoucherHealth.NEW)),
    RUNNING(setOf(VoucherHealth.RUNNING)),
    EXPIRED_ACTIVE(setOf(VoucherHealth.EXPIRED_STILL_ACTIVE)),
    /**
     * One filter can cover several health states: BROKEN joins three and EXPIRED_KEPT joins two.
     */
    BROKEN(
        setOf(
            VoucherHealth.USED_WITHOUT_EXPIRY,
            VoucherHealth.UNREADABLE_DATE,
            VoucherHealth.PROFILE_WITHOUT_ENGINE,
        )
    ),
    EXPIRED_KEPT(setOf(VoucherHealth.EXPIRED_RETAINED, VoucherHealth.NOTICE_RESIDUE)),
    DISABLED(setOf(VoucherHealth.DISABLED));

    /**
     * Strings.tr takes the French text first, then the English one.
     */
    fun label(): String = when (this) {
        ALL -> Strings.tr("Tous", "All")
        NEW -> Strings.tr("Neufs", "Unused")
        RUNNING -> Strings.tr("En cours", "In use")
        EXPIRED_ACTIVE -> Strings.tr("Expirés actifs", "Expired, still active")
        BROKEN -> Strings.tr("Mal générés", "Faulty")
        EXPIRED_KEPT -> Strings.tr("Expirés conservés", "Expired, kept")
        DISABLED -> Strings.tr("Désactivés", "Disabled")
    }
}
