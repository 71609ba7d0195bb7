/*
 * Runs a batch check by writing into Compose state holders: it raises the checking flag, merges
 * the router's hotspot login modes, verifies the current batch against the current server value,
 * stores the outcome and lowers the flag.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.repository.BatchCheck
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.data.repository.TicketRepository
import com.obtelin.ticket.domain.model.Ticket

/** Vérifie le lot auprès du serveur ; le résultat vaut null en cas d'échec. */

suspend fun runBatchCheck(
    routerRepo: RouterRepository,
    repo: TicketRepository,
    checking: MutableState<Boolean>,
    batch: MutableState<List<Ticket>>,
    server: MutableState<String>,
    batchCheck: MutableState<BatchCheck?>,
) {
    checking.value = true
    // Fusionne les modes de connexion hotspot du routeur avant la vérification ;
    // le résultat de cette étape est ignoré.
    routerRepo.mergeHotspotLoginModes()
    // A failed Result becomes null here, so any earlier check result is overwritten rather than
    // kept.
    batchCheck.value = repo.verifyBatch(batch.value, server.value).getOrNull()
    checking.value = false
}
