/*
 * Sorts checks so the highest level ordinal comes first: swapping a and b in compareValues
 * reverses the natural order, e.g. ordinal 2 sorts before 0.
 */
package com.obtelin.ticket.ui.screens

import com.obtelin.ticket.data.security.NetworkSecurityService

/** Tri décroissant des contrôles sur leur niveau. */
private class LevelDescendingComparator : Comparator<NetworkSecurityService.Check> {
    override fun compare(a: NetworkSecurityService.Check, b: NetworkSecurityService.Check): Int =
        compareValues(b.level.ordinal, a.level.ordinal)
}
