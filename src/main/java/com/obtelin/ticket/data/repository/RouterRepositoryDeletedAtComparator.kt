/*
 * Sorts deleted routers so the most recently deleted one comes first.
 */
package com.obtelin.ticket.data.repository

internal class RouterRepositoryDeletedAtComparator<T> : Comparator<RouterRepository.DeletedRouter> {
    /**
     * The arguments to compareValues are swapped, so larger timestamps sort earlier: 2000 comes
     * before 1000.
     */
    override fun compare(a: RouterRepository.DeletedRouter, b: RouterRepository.DeletedRouter): Int =
        compareValues(b.deletedAtEpochMs, a.deletedAtEpochMs)
}
