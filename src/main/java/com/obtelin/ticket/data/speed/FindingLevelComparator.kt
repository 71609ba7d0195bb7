/*
 * Sorts findings by descending level ordinal, comparing negated ordinals in ascending order.
 */
package com.obtelin.ticket.data.speed

/** Orders findings by level, highest level ordinal first. */
class FindingLevelComparator : Comparator<SpeedDoctor.Finding> {
    override fun compare(a: SpeedDoctor.Finding, b: SpeedDoctor.Finding): Int =
        compareValues(-a.level.ordinal, -b.level.ordinal)
}
