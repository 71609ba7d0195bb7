/*
 * Orders findings by the declaration index of their Area, so areas declared earlier sort first.
 */
package com.obtelin.ticket.data.doctor

/** Trie les constats selon l'ordre de déclaration de leur axe. */
internal class FindingAreaComparator : Comparator<Finding> {
    override fun compare(o1: Finding, o2: Finding): Int =
        Area.entries.indexOf(o1.area)
            .compareTo(Area.entries.indexOf(o2.area))
}
