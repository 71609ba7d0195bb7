/*
 * Prepares the plan expiry engine for the time zone held in tz and turns its report into a
 * one-line step log.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState

import com.obtelin.ticket.data.repository.PlanRepository

/**
 * Prépare le moteur d'expiration des forfaits pour le fuseau choisi.
 * Le rapport sert de log de l'étape.
 */
suspend fun runExpirySetupStep(
    planRepo: PlanRepository,
    tz: MutableState<String>,
): String {
    val report = planRepo.ensureExpiryEngine(tz.value)
    // A non-null error stops the step by throwing IllegalStateException with that message.
    report.error?.let { error(it) }
    val h = if (report.clockOk) "à l'heure" else "à vérifier"
    // For example, 3 of 4 profiles with a good clock gives "3/4 forfait(s), horloge à l'heure".
    return "${report.profilesOk}/${report.profilesTotal} forfait(s), horloge $h"
}
