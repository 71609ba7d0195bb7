/*
 * Clears the router doctor's earlier results and then starts a new scan, passing the screen's
 * shared state holders on to scan.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState

import com.obtelin.ticket.data.doctor.Checkup
import com.obtelin.ticket.data.doctor.FixStep
import com.obtelin.ticket.data.doctor.RepairReport
import com.obtelin.ticket.data.repository.RouterRepository

import kotlinx.coroutines.CoroutineScope

internal fun routerDoctorScreenLoad(
    check: MutableState<Checkup?>,
    report: MutableState<RepairReport?>,
    steps: MutableState<List<FixStep>>,
    scope: CoroutineScope,
    scanning: MutableState<Boolean>,
    repairing: MutableState<Boolean>,
    error: MutableState<String?>,
    repo: RouterRepository,
) {
    // The reset comes before the scan call so that no checkup, report or fix steps from an earlier
    // run remain in these states.
    check.value = null; report.value = null; steps.value = emptyList()
    scan(scope, scanning, repairing, error, repo, check)
}
