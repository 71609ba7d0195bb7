/*
 * Supplies a traffic-based ordering for hotspot active users.
 */
package com.obtelin.ticket.ui.screens

import com.obtelin.ticket.domain.model.HotspotActiveUser

// Orders users by total traffic (in + out), largest first.
private class HotspotActiveUserBytesComparator() : Comparator<HotspotActiveUser> {
    override fun compare(a: HotspotActiveUser, b: HotspotActiveUser): Int {
        val aTotal = a.bytesIn + a.bytesOut
        val bTotal = b.bytesIn + b.bytesOut
        // Swapping the operands reverses the order: totals of 500 and 200 give a negative result,
        // so the 500 user comes first.
        return bTotal.compareTo(aTotal)
    }
}
