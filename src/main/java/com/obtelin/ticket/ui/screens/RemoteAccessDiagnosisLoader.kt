/*
 * Fetches the remote-access diagnosis on each call and publishes it through the caller's shared
 * diagnosis state.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState

import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.domain.model.RemoteAccessDiagnosis

/**
 * Charge le diagnostic de l'accès distant depuis le repository et le
 * stocke dans [diagnosis]. Un échec du repository est relancé.
 */
internal class RemoteAccessDiagnosisLoader(
    private val repo: RouterRepository,
    private val diagnosis: MutableState<RemoteAccessDiagnosis?>,
) {
    suspend operator fun invoke() {
        // getOrThrow rethrows before the assignment, so a failure keeps the previous diagnosis.
        val d = repo.diagnoseRemoteAccess().getOrThrow()
        diagnosis.value = d
    }
}
