/*
 * Sorts InternetPlan values by one Double key computed per plan.
 */
package com.obtelin.ticket.ui.screens

import com.obtelin.ticket.domain.model.InternetPlan

/** Ordre croissant de prix ; le prix de vente sert quand le prix n'est pas positif. */
private class PortalPlanPriceComparator : Comparator<InternetPlan> {
    /**
     * A null, zero or negative price falls back to sellingPrice: price null with sellingPrice
     * 500.0 gives the key 500.0.
     */
    private fun key(p: InternetPlan): Double = when {
        (p.price ?: 0.0) > 0.0 -> p.price!!
        else -> p.sellingPrice
    }
    override fun compare(o: InternetPlan, o2: InternetPlan) = compareValues(key(o), key(o2))
}
