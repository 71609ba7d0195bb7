/*
 * Sales seen on the router itself: a scanned voucher that has been used (usage, an expiry date or
 * an expired mark) and has no local ticket gets one sale "sale-r-<router>-<name>", dated when it is
 * first seen, priced by its profile. repairZeroSales later fills the amount of sales recorded at 0
 * once a price is known for their profile.
 */
package com.obtelin.ticket.data.repository

import com.obtelin.ticket.data.expiry.ProfileEngine
import com.obtelin.ticket.data.expiry.VoucherCheck
import com.obtelin.ticket.data.expiry.VoucherHealth
import kotlinx.datetime.Clock

/**
 * Enregistre une vente par ticket utilisé du routeur, une seule fois. Prix : celui du plan du
 * profil, sinon celui du profil du routeur (prix ou, s'il n'est pas positif, prix de vente).
 * Retourne le nombre de ventes ajoutées.
 */
fun RouterRepository.recordRouterSales(
    routerId: String,
    checks: List<VoucherCheck>,
    profiles: Map<String, ProfileEngine>,
    planPrices: Map<String, Double>,
): Int {
    val q = db.obteLinDatabaseQueries
    val now = Clock.System.now().toEpochMilliseconds()
    // Vouchers with a local ticket get their sale from the ticket itself ("sale-" + ticket id).
    val local = q.selectTicketsByRouter(routerId).executeAsList().map { it.username }.toSet()
    val sold = checks.filter { c ->
        c.name !in local && (c.uptimeSeconds > 0 || c.bytes > 0 || c.expiresAt != null ||
            c.health == VoucherHealth.EXPIRED_RETAINED || c.health == VoucherHealth.NOTICE_RESIDUE)
    }
    var added = 0
    db.transaction {
        for (c in sold) {
            val id = "sale-r-$routerId-${c.name}"
            // Already recorded: its date and amount stay as they are.
            if (q.selectSaleById(id).executeAsOneOrNull() != null) continue
            val engine = profiles[c.profile]
            val amount = planPrices[c.profile]?.takeIf { it > 0 }
                ?: engine?.price?.toDoubleOrNull()?.takeIf { it > 0 }
                ?: engine?.sellingPrice?.toDoubleOrNull()
                ?: 0.0
            q.insertSale(
                id = id, ticketId = id, planName = c.profile, amount = amount,
                soldAtEpochMs = now, operatorId = null, routerId = routerId,
            )
            added++
        }
    }
    return added
}

/**
 * Donne un montant aux ventes du routeur enregistrées à 0 (ou moins) dont le profil a un prix dans
 * [prices]. Retourne le nombre de ventes corrigées.
 */
fun RouterRepository.repairZeroSales(routerId: String, prices: Map<String, Double>): Int {
    val q = db.obteLinDatabaseQueries
    val fixes = q.selectZeroSalesRouter(routerId).executeAsList()
        .mapNotNull { s -> prices[s.planName]?.takeIf { it > 0 }?.let { s.id to it } }
    db.transaction { fixes.forEach { (id, amount) -> q.updateSaleAmount(amount, id) } }
    return fixes.size
}
