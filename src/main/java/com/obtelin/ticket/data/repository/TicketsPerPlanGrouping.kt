/*
 * Lazy grouping of tickets by plan name. Each aggregation, such as eachCount, calls sourceIterator
 * again, so the source must be re-iterable.
 */
package com.obtelin.ticket.data.repository

import com.obtelin.ticket.domain.model.Ticket

/**
 * Regroupe les tickets par nom de plan ([Ticket.planName]).
 */
internal class TicketsPerPlanGrouping(
    private val source: Iterable<Ticket>,
) : Grouping<Ticket, String> {
    override fun sourceIterator(): Iterator<Ticket> = source.iterator()
    override fun keyOf(element: Ticket): String = element.planName
}
