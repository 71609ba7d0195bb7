/*
 * Bundles one scan's per-voucher checks with the expiry engine's state (guard, clock, scheduler),
 * and derives counts, an overall engine flag, the profiles to redeploy and a one-line status.
 */
package com.obtelin.ticket.data.expiry

/**
 * État du moteur feu-ticket + tri par jeton.
 */
data class VoucherHealthReport(
    val checks: List<VoucherCheck>,
    /** État du module par profil hôtspot. */
    val profiles: Map<String, ProfileEngine>,
    val guardInstalled: Boolean,
    val guardEnabled: Boolean,
    val guardUpToDate: Boolean,
    val clockOk: Boolean,
    /** Planificateur bloqué par le routeur : l'expiration est inactive. */
    val schedulerBlocked: Boolean = false,
    val scannedAtEpochMs: Long,
) {
    /**
     * Counts checks whose health equals h exactly; returns zero when checks is empty.
     */
    fun count(h: VoucherHealth) = checks.count { it.health == h }

    /** Nombre de jetons qui réclament une intervention. */
    val problems: Int get() = checks.count { it.health.needsAttention }

    /** Le moteur d'expiration est-il sain (gardien, horloge, planificateur) ? */
    val engineHealthy: Boolean
        get() = guardInstalled && guardEnabled && guardUpToDate && clockOk && !schedulerBlocked

    /**
     * Profils hôtspot qui doivent recevoir (ou recevoir à nouveau) le moteur
     * feu-ticket : ceux qui hébergent au moins un jeton géré et dont le module
     * manque ou est périmé.
     */
    val profilesNeedingEngine: List<String>
        get() =
            checks
                .filter { it.health != VoucherHealth.UNMANAGED }
                .map { it.profile }
                .distinct()
                .filter { profiles[it]?.upToDate != true }

    /** Synthèse en clair. */
    fun summary(): String = when {
        // Branch order sets priority: a bad clock hides a blocked scheduler, and voucher problems
        // show only once clock, scheduler and guard presence all pass; guardUpToDate never affects
        // this text.
        !clockOk -> "Horloge du routeur non réglée : expiration suspendue"
        schedulerBlocked -> "Planificateur bloqué par le routeur : expiration inactive"
        !guardInstalled || !guardEnabled -> "Gardien d'expiration absent"
        problems > 0 -> "$problems jeton(s) à réparer"
        else -> "Expiration protégée"
    }
}
