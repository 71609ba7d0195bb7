/*
 * Redeems the activation code held in shared state and applies the outcome to the session and
 * screen state, like the trial flow but without touching the billing config.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.cloud.BillingConfig
import com.obtelin.ticket.data.cloud.CloudPlan
import com.obtelin.ticket.data.cloud.CloudSession
import com.obtelin.ticket.data.cloud.Invoice
import com.obtelin.ticket.data.cloud.ObteLinApiClient
import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.ui.i18n.Strings
import kotlinx.coroutines.CoroutineScope

internal suspend fun redeemActivationCode(
    api: ObteLinApiClient,
    activationCodeState: MutableState<String>,
    session: CloudSession,
    onboarding: Boolean,
    message: MutableState<String?>,
    prefs: AppPreferences,
    onContinue: () -> Unit,
    routers: RouterRepository,
    scope: CoroutineScope,
    used: MutableState<Int>,
    plans: MutableState<List<CloudPlan>>,
    selected: MutableState<CloudPlan?>,
    trialConfig: MutableState<BillingConfig>,
    catalogVersion: MutableState<String>,
    currencyChosen: MutableState<Boolean>,
    currency: MutableState<String>,
    invoices: MutableState<List<Invoice>>,
    busyState: MutableState<Boolean>,
) {
    // The code is read once when the call starts; on failure the error text goes into the message
    // and the typed code stays for correction.
    api.redeemActivationCode(activationCodeState.value).onSuccess {
                    session.updateSubscription(it.toSubscriptionState())
                    message.value = Strings.codeActivated
                    activationCodeState.value = ""
                    // Finishing needs both onboarding mode and an active subscription; an inactive
                    // result leaves the user here with the success message shown.
                    if (onboarding && it.active) {
                        finish(prefs, onContinue)
                    }
                    refresh(
                        routers, scope, used, api, onboarding, session, plans, selected, trialConfig,
                        catalogVersion, currencyChosen, currency, prefs, onContinue, message, invoices,
                    )
                }.onFailure { message.value = it.message }
                // Runs after either outcome; this function only clears busy and never sets it.
                busyState.value = false
}
