/*
 * Renders the free-trial section: a header and a button that starts a trial through the API
 * client. On success it pushes the result into the session, the shared screen state and, during
 * onboarding, the finish step. The click handler sets busy and clears the message, then launches
 * the request in the supplied scope. Success updates the subscription and billing config before
 * calling finish and refresh, and either outcome ends with busy cleared.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.obtelin.ticket.data.cloud.BillingConfig
import com.obtelin.ticket.data.cloud.CloudPlan
import com.obtelin.ticket.data.cloud.CloudSession
import com.obtelin.ticket.data.cloud.Invoice
import com.obtelin.ticket.data.cloud.ObteLinApiClient
import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.ui.components.JpPrimaryButton
import com.obtelin.ticket.ui.components.JpSectionHeader
import com.obtelin.ticket.ui.i18n.Strings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.SubscriptionTrialButton(
    scope: CoroutineScope,
    api: ObteLinApiClient,
    session: CloudSession,
    onboarding: Boolean,
    prefs: AppPreferences,
    onContinue: () -> Unit,
    routers: RouterRepository,
    trialConfigState: MutableState<BillingConfig>,
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
    used: MutableState<Int>,
    plans: MutableState<List<CloudPlan>>,
    selected: MutableState<CloudPlan?>,
    catalogVersion: MutableState<String>,
    currencyChosen: MutableState<Boolean>,
    currency: MutableState<String>,
    invoices: MutableState<List<Invoice>>,
) {
    JpSectionHeader(Strings.freeTrial)
    // The click handler is kept across recompositions until one of its inputs changes.
    val trialStarted: () -> Unit = remember(scope, api, session, onboarding, prefs, onContinue, routers) {
                {
                    // Set before launching, so the button is disabled on the next recomposition
                    // rather than only once the request returns, which blocks a second concurrent
                    // request.
                    busy.value = true
                    message.value = null
                    scope.launch {
                        api.startTrial().onSuccess {
                            session.updateSubscription(it.toSubscriptionState())
                            session.updateBillingConfig(it.config)
                            trialConfigState.value = it.config
                            // A blank plan name falls back to the trial label: a planName of ""
                            // shows Strings.freeTrial.
                            message.value = it.planName.ifBlank { Strings.freeTrial }
                            if (onboarding && it.active) {
                                finish(prefs, onContinue)
                            }
                            // Refresh still runs on the onboarding path after finish, and gets the
                            // same state holders this button received.
                            refresh(
                                routers, scope, used, api, onboarding, session, plans, selected, trialConfigState,
                                catalogVersion, currencyChosen, currency, prefs, onContinue, message, invoices,
                            )
                        }.onFailure { message.value = it.message }
                        // Reached after either branch, so a failed request re-enables the button
                        // too.
                        busy.value = false
                    }
                }
            }
    // The label reads the current trial config, so it shows the new duration once a successful
    // start replaces trialConfigState.
    JpPrimaryButton(
        Strings.activateFreeTrial(trialConfigState.value.trialDurationMinutes),
        trialStarted,
        enabled = !busy.value,
    )
}
