/*
 * Lays out the padded body of the app's main scaffold: an optional network status line, offline
 * and session banners, then the navigation host with at most one full-cover gate drawn above it.
 * The class is itself a composable lambda taking PaddingValues, so it can fill a scaffold content
 * slot, with all state handed in through the constructor. Reachability, active router id and
 * connection kind are read from shared state holders and published to every route through
 * composition locals. Which gate appears depends on the current route string, reachability, the
 * cloud user and paid access; when showChrome is false, no banners or gates appear.
 */
package com.obtelin.ticket.ui.navigation

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

import com.obtelin.ticket.data.cloud.CloudSession
import com.obtelin.ticket.data.cloud.CloudUser
import com.obtelin.ticket.data.cloud.ObteLinApiClient
import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.domain.model.ConnectionKind

import kotlinx.coroutines.CoroutineScope

/**
 * The MutableState holders are passed by reference, not as values, to refreshReachable,
 * retrySession and the routes content. Reading their .value inside invoke makes this content
 * recompose when they change.
 */
internal class AppNavHostPaddedContent(
    private val showChrome: Boolean,
    private val scope: CoroutineScope,
    private val repo: RouterRepository,
    private val networkMessage: MutableState<String?>,
    private val networkSwitching: MutableState<Boolean>,
    private val reachable: MutableState<Boolean>,
    private val reachRequest: MutableState<Int>,
    private val pathKind: MutableState<ConnectionKind>,
    private val sessionWarning: State<String?>,
    private val cloudUser: State<CloudUser?>,
    private val cloudSession: CloudSession,
    private val cloudApi: ObteLinApiClient,
    private val sessionBusy: MutableState<Boolean>,
    private val current: String?,
    private val paidAccess: Boolean,
    private val navController: NavHostController,
    private val activeRouterId: State<String?>,
    private val start: String?,
    private val prefs: AppPreferences,
    private val hasRouter: Boolean,
) : @Composable ((PaddingValues) -> Unit){
    @Composable
    override fun invoke(padding: PaddingValues) {

        Column(Modifier.fillMaxSize().padding(padding)) {
            // A null networkMessage hides the whole status block; the elvis to an empty string
            // only satisfies the non-null parameter type.
            if (showChrome && networkMessage.value != null) {
                Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)) {
                    Text(networkMessage.value ?: "", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
                    // The progress bar appears under the message only while networkSwitching is
                    // true.
                    if (networkSwitching.value) LinearProgressIndicator(Modifier.fillMaxWidth())
                }
            }

            // Offline banner — shown whenever the router is unreachable.
            if (showChrome && !reachable.value) OfflineBanner(onRetry = { refreshReachable(scope, networkSwitching, reachRequest, repo, reachable, pathKind) })
            sessionWarning.value?.let {
                // Dismissing the banner calls cloudSession.clearWarning, while retry goes through
                // retrySession and shows sessionBusy as the busy flag.
                if (showChrome) SessionBanner(it, sessionBusy.value, { retrySession(scope, sessionBusy, cloudSession, cloudApi, cloudUser)  }) { cloudSession.clearWarning() }
            }
            // weight(1f) gives this Box all the height left after the banners, so the nav host and
            // any gate share the same area and the gate, composed later, draws on top.
            Box(Modifier.fillMaxWidth().weight(1f)) {
                // Offline gate — on routes that need live router data while the
                // router is unreachable, OVERLAY the screen (don't unmount it).
                val overRouterPage = showChrome && !reachable.value && (current in LIVE_REQUIRED_ROUTES || (current?.startsWith("plan_edit") == true))
                // Login gate — account-only routes are covered by a login
                // prompt when no cloud user is signed in.
                val overAccount = showChrome && cloudUser.value == null && current in ACCOUNT_REQUIRED_ROUTES
                // Paywall gate — without paid access, every route outside
                // UNPAID_ALLOWED_ROUTES is covered by a "pay to unlock" wall.
                val overPaywall = showChrome && !paidAccess && current !in UNPAID_ALLOWED_ROUTES
                // These locals wrap only the nav host, not the gates drawn after it.
                CompositionLocalProvider(
                    LocalRouterOnline provides reachable.value,
                    LocalActiveRouterId provides activeRouterId.value,
                    LocalConnectionKind provides pathKind.value,
                ) {
                    // The nav host is always composed, even under a gate, so the covered screen
                    // keeps its state while gated.
                    AppNavHostRoutesContent(navController, start, cloudSession, repo = repo, scope, prefs, hasRouter, networkSwitching, reachRequest, reachable, pathKind)
                }
                when {
                    // Branch order sets precedence: paywall, then login, then offline. An unpaid,
                    // signed-out user on a route that is account-required and outside
                    // UNPAID_ALLOWED_ROUTES sees only the paywall.
                    overPaywall -> PaywallGate(loggedIn = cloudUser.value != null, onSubscribe = { navController.go("subscription") }, onAccount = { navController.go("account") })
                    // serverReachable is fed from cloudApi.isLoggedIn(), not from a network check.
                    overAccount -> AccountGate(
                        onLogin = { navController.go("account") },
                        onHome = { navController.go("dashboard") },
                        serverReachable = cloudApi.isLoggedIn,
                        retrying = sessionBusy.value,
                        onRetry = { retrySession(scope, sessionBusy, cloudSession, cloudApi, cloudUser)
                        },
                    )
                    // Besides retrying, the offline gate navigates to the "reports" or "routers"
                    // route.
                    overRouterPage -> OfflineGate(
                        onRetry = { refreshReachable(scope, networkSwitching, reachRequest, repo, reachable, pathKind) },
                        onOffline = { navController.go("reports") },
                        onSwitch = { navController.go("routers") },
                    )
                }
            }
        }
    }

}
