/*
 * Runs the bandwidth diagnosis, removes the caps it reports, and summarizes how many were removed.
 */
package com.obtelin.ticket.ui.screens

import com.obtelin.ticket.data.speed.SpeedDoctor

/** Retire les plafonds de bande passante relevés par le diagnostic (sans l'appliquer). */
suspend fun runFullBandStep(doctor: SpeedDoctor): String? {
    val report = doctor.diagnose(false)
    val (removed, errors) = doctor.openFullBand(report)
    // Any error fails the step, with all messages joined by " · ".
    if (errors.isNotEmpty()) error(errors.joinToString(" · "))
    // Returns null instead of "0 plafond(s)" when nothing was removed.
    return if (removed == 0) null else "$removed plafond(s) retiré(s)"
}
