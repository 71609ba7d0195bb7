/*
 * Pulls the billing status and copies it into the caller's Compose states and the session: plans,
 * selected plan, trial config, catalog version and, unless already chosen, the payment currency.
 * If the status call fails, its error text goes into message. During onboarding, an active
 * subscription finishes the flow; outside onboarding, invoices are loaded next.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.cloud.BillingConfig
import com.obtelin.ticket.data.cloud.CloudPlan
import com.obtelin.ticket.data.cloud.CloudSession
import com.obtelin.ticket.data.cloud.Invoice
import com.obtelin.ticket.data.cloud.ObteLinApiClient
import com.obtelin.ticket.data.prefs.AppPreferences

internal suspend fun refreshSubscription(
    api: ObteLinApiClient,
    onboarding: Boolean,
    session: CloudSession,
    plans: MutableState<List<CloudPlan>>,
    selected: MutableState<CloudPlan?>,
    trialConfig: MutableState<BillingConfig>,
    catalogVersion: MutableState<String>,
    currencyChosen: MutableState<Boolean>,
    currency: MutableState<String>,
    prefs: AppPreferences,
    onContinue: () -> Unit,
    message: MutableState<String?>,
    invoices: MutableState<List<Invoice>>
) {
    api.billingStatus().onSuccess { status ->
        plans.value = status.plans
        // A plan already picked is kept; an empty selection takes the first plan, or stays null if
        // no plans are returned.
        if (selected.value == null) selected.value = status.plans.firstOrNull()
        session.updateSubscription(status.toSubscriptionState())
        session.updateBillingConfig(status.config)
        trialConfig.value = status.config
        catalogVersion.value = status.config.catalogVersion
        // La devise de paiement suit la devise par défaut du serveur ; à défaut, CDF si elle est
        // proposée, sinon la première devise proposée, sinon USD.
        if (!currencyChosen.value) {
            val defaultCurrency = status.config.defaultCurrency.ifBlank {
                if (status.config.payCurrencies.any { it.equals("CDF", ignoreCase = true) }) "CDF"
                else status.config.payCurrencies.firstOrNull()
                    ?: "USD"
            }
            // Reached only while currencyChosen is false, so a currency already chosen survives
            // every refresh.
            currency.value = defaultCurrency
        }
        if (onboarding && status.active) finish(prefs, onContinue)
    }.onFailure { message.value = it.message }
    // Runs whether the status call succeeded or failed; an invoice failure leaves the list
    // unchanged.
    if (!onboarding) api.invoices().onSuccess { invoices.value = it }
}
