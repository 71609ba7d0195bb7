/*
 * Actions the shell runs from its banners, gates and route pieces: probing the active router,
 * checking the cloud session again, leaving the activation step and opening router setup when the
 * plan allows one more router.
 */
package com.obtelin.ticket.ui.navigation

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.obtelin.ticket.data.cloud.CloudSession
import com.obtelin.ticket.data.cloud.CloudUser
import com.obtelin.ticket.data.cloud.ObteLinApiClient
import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.domain.model.ConnectionKind
import com.obtelin.ticket.domain.model.connectionKind
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Probes the active router once and publishes whether it answers and by which path. */
internal fun refreshReachable(
    scope: CoroutineScope,
    networkSwitching: MutableState<Boolean>,
    reachRequest: MutableState<Int>,
    repo: RouterRepository,
    reachable: MutableState<Boolean>,
    pathKind: MutableState<ConnectionKind>,
) {
    scope.launch {
        // A newer request makes this one's result stale.
        reachRequest.value++
        val requestId = reachRequest.value
        val router = repo.activeRouter ?: run { networkSwitching.value = false; return@launch }
        networkSwitching.value = true
        pathKind.value = ConnectionKind.CHECKING
        try {
            val reach = repo.autoSelectPath(router).first
            if (requestId == reachRequest.value) {
                reachable.value = reach.online
                pathKind.value = connectionKind(router, reach)
            }
        } finally {
            if (requestId == reachRequest.value) networkSwitching.value = false
        }
    }
}

/**
 * Asks the cloud for the signed-in user again: a success refreshes the session and clears its
 * warning; a failure keeps a signed-in session marked unverified with the reason.
 */
internal fun retrySession(
    scope: CoroutineScope,
    sessionBusy: MutableState<Boolean>,
    cloudSession: CloudSession,
    cloudApi: ObteLinApiClient,
    cloudUser: State<CloudUser?>,
) {
    if (sessionBusy.value) return
    scope.launch {
        sessionBusy.value = true
        try {
            cloudApi.me()
                .onSuccess { cloudSession.setSession(it.user, it.subscription) }
                .onFailure { if (cloudUser.value != null) cloudSession.markUnverified(it.message) }
        } finally {
            sessionBusy.value = false
        }
    }
}

/** Records the activation choice and leaves the activation step for the launcher, or setup without a router. */
internal fun leaveActivation(prefs: AppPreferences, hasRouter: Boolean, navController: NavHostController) {
    prefs.activationDecided = true
    navController.navigate(if (hasRouter) Routes.LAUNCHER else Routes.SETUP) {
        popUpTo(Routes.ACTIVATE) { inclusive = true }
    }
}

/** Opens router setup when the plan allows one more router, else the subscription. */
internal fun goSetupOrUpgrade(cloudSession: CloudSession, repo: RouterRepository, navController: NavHostController) {
    if (cloudSession.canAddRouter(repo.listRouters().size)) navController.navigate(Routes.SETUP)
    else navController.navigate(Routes.SUBSCRIPTION)
}
