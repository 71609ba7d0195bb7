/*
 * Bundles the repository and every state the audit reload touches into a value of the suspend
 * (CoroutineScope) -> Unit type, so the same reload can be stored and launched from any place that
 * accepts that function. Invoking it forwards all held states to reload.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState

import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.data.setup.RouterAutoSetup

import kotlinx.coroutines.CoroutineScope

/**
 * Relance le rechargement de l'audit du routeur et des champs qui en dépendent.
 */
internal class AutoSetupReloadAction(
    private val repo: RouterRepository,
    private val loadingState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val auditState: MutableState<RouterAutoSetup.Audit?>,
    private val identityState: MutableState<String>,
    private val ssidState: MutableState<String>,
    private val wanState: MutableState<String?>,
    private val gatewayState: MutableState<String>,
    private val bridgeNameState: MutableState<String>,
    private val tzState: MutableState<String>,
    private val bridgePortsState: MutableState<Set<String>>,
    private val modeRequestedAtState: MutableState<Long?>,
    private val modeRequestedState: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        // Arguments go positionally in the order reload declares them; several share the type
        // MutableState<String>, so a swapped pair would still compile yet fill the wrong field.
        // The scope parameter is not forwarded.
        AutoSetupScreenReload(
            repo, loadingState, errorState, auditState, identityState,
            ssidState, wanState, gatewayState, bridgeNameState, tzState,
            bridgePortsState, modeRequestedAtState, modeRequestedState,
        )
    }
}
