/*
 * The subscription screen: the account's plan and router use, the plans of the cloud's catalogue
 * with their prices in the chosen currency, the number of months, and the way on to checkout;
 * then the free trial, the activation code and, outside the onboarding, the billing history. In
 * onboarding mode (the activation step of the start) an active subscription or "later" ends the
 * step. The screen owns the state that its parts read and write.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.obtelin.ticket.data.cloud.BillingConfig
import com.obtelin.ticket.data.cloud.CloudPlan
import com.obtelin.ticket.data.cloud.CloudSession
import com.obtelin.ticket.data.cloud.Invoice
import com.obtelin.ticket.data.cloud.ObteLinApiClient
import com.obtelin.ticket.data.expiry.ActivityAssistant
import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.ui.components.JpCard
import com.obtelin.ticket.ui.components.JpPrimaryButton
import com.obtelin.ticket.ui.components.JpScreenHeader
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinSpacing
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

/**
 * Draws the subscription screen and owns every state holder that its parts read and write. The
 * checkout button only calls onProceedCheckout, which defaults to onNavigateToCheckout, so a
 * caller that passes only the latter still gets it. Both receive the plan code, the number of
 * months and the currency code. onCheckoutSuccess reaches refresh and the trial and activation
 * parts under the name onContinue.
 */
@Composable
fun SubscriptionScreen(
    isOnboarding: Boolean = false,
    onBack: () -> Unit = {},
    onCheckoutSuccess: () -> Unit = {},
    onLater: () -> Unit = {},
    onNavigateToCheckout: (String, Int, String) -> Unit = { _, _, _ -> },
    onProceedCheckout: (String, Int, String) -> Unit = onNavigateToCheckout,
) {
    val api = koinInject<ObteLinApiClient>()
    val prefs = koinInject<AppPreferences>()
    val session = koinInject<CloudSession>()
    val routers = koinInject<RouterRepository>()
    val scope = rememberCoroutineScope()

    // The status card follows the session's subscription flow, so it redraws whenever the session
    // publishes a new value.
    val subscription = session.subscription.collectAsState().value
    val plans = remember { mutableStateOf(emptyList<CloudPlan>()) }
    val selected = remember { mutableStateOf<CloudPlan?>(null) }
    // Taken once from the session's billing config when the screen is first composed. Later
    // changes to the session reach it only when something writes this holder.
    val trialConfig = remember { mutableStateOf(session.billingConfig.value) }
    // Starts empty. The screen itself only hands it on to refresh and to the trial and activation
    // sections.
    val catalogVersion = remember { mutableStateOf("") }
    // False until a currency chip is tapped. It is passed on with the currency, so the code that
    // receives it can tell a chosen currency from the default one.
    val currencyChosen = remember { mutableStateOf(false) }
    // Starts at the default currency of the seeded config, before any refresh runs.
    val currency = remember { mutableStateOf(trialConfig.value.defaultCurrency) }
    val message = remember { mutableStateOf<String?>(null) }
    val invoices = remember { mutableStateOf(emptyList<Invoice>()) }
    // Shows 0 until refresh counts the routers.
    val used = remember { mutableStateOf(0) }
    // One month by default; the chips below offer 1, 3, 6 or 12.
    val months = remember { mutableStateOf(1) }
    // This screen never sets it. Only the trial and activation sections receive it, and while it
    // is true the checkout button stays disabled.
    val busy = remember { mutableStateOf(false) }
    val activationCode = remember { mutableStateOf("") }
    // Any non-null plan opens the details dialog; clearing it closes the dialog.
    val details = remember { mutableStateOf<CloudPlan?>(null) }
    val onContinue = onCheckoutSuccess

    // Keyed on Unit, so the reload runs once when the screen enters composition and not on each
    // recomposition.
    LaunchedEffect(Unit) {
        refresh(routers, scope, used, api, isOnboarding, session, plans, selected, trialConfig, catalogVersion,
            currencyChosen, currency, prefs, onContinue, message, invoices)
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(ObteLinSpacing.screen),
        verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.md),
    ) {
        JpScreenHeader(
            Strings.subscription,
            subtitle = Strings.tr("Choisissez l'offre qui suit votre activité.", "Choose the plan that fits your business."),
        )
        JpCard {
            Text(
                when {
                    // The cases are tried in order, so a pending request or a lapse shows only
                    // when no subscription is active. A blank plan name falls back to the plan
                    // code, and the " · until" date is added only when an expiry time is known.
                    session.hasActiveSubscription -> Strings.tr("Abonnement actif", "Active subscription") +
                        " : ${subscription.planName.ifBlank { subscription.plan }}" +
                        (subscription.expiresAtEpochMs?.let { " · ${Strings.tr("jusqu'au", "until")} ${fmtDate(it)}" } ?: "")
                    subscription.pendingPlanName.isNotBlank() ->
                        Strings.tr("Demande en attente de paiement", "Request awaiting payment") + " : ${subscription.pendingPlanName}"
                    subscription.lapsed -> Strings.tr("Abonnement expiré", "Subscription expired")
                    else -> Strings.tr("Aucun abonnement actif", "No active subscription")
                },
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
            )
            // A negative allowance reads as unlimited. For example, 2 routers in use with an
            // allowance of -1 shows "Routers: 2 / ∞".
            Text(
                Strings.tr("Routeurs : ${used.value} / ${session.allowedRouters().let { if (it < 0) "∞" else it.toString() }}",
                    "Routers: ${used.value} / ${session.allowedRouters().let { if (it < 0) "∞" else it.toString() }}"),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // A null or blank message shows no line at all.
        message.value?.takeIf { it.isNotBlank() }?.let {
            Text(it, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyMedium)
        }

        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.xs)) {
            // One chip per payable currency. Tapping a chip both changes the shown prices and
            // marks the currency as chosen.
            trialConfig.value.payCurrencies.forEach { cur ->
                FilterChip(selected = currency.value == cur, onClick = { currency.value = cur; currencyChosen.value = true },
                    label = { Text(cur) })
            }
        }
        // Plans are drawn by sortOrder. Selection and "current" are matched by plan code, not by
        // object, so a refresh that replaces the plan objects keeps the highlight. With currencies
        // [USD, CDF] and USD chosen, altPrice holds only the CDF price.
        plans.value.sortedBy { it.sortOrder }.forEach { plan ->
            SubscriptionPlanCard(
                plan = plan,
                selected = selected.value?.code == plan.code,
                current = session.hasActiveSubscription && subscription.plan == plan.code,
                priceLabel = planPrice(plan, currency.value, trialConfig.value),
                altPrice = trialConfig.value.payCurrencies.filter { it != currency.value }
                    .joinToString(" · ") { planPrice(plan, it, trialConfig.value) },
                routersLabel = Strings.tr(
                    if (plan.maxRouters < 0) "Routeurs illimités" else "${plan.maxRouters} routeur(s)",
                    if (plan.maxRouters < 0) "Unlimited routers" else "${plan.maxRouters} router(s)",
                ),
                onSelect = { selected.value = plan },
                onDetails = { details.value = plan },
            )
        }
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.xs)) {
            listOf(1, 3, 6, 12).forEach { m ->
                FilterChip(selected = months.value == m, onClick = { months.value = m }, label = { Text("$m ${Strings.months}") })
            }
        }
        // Does nothing and stays disabled until a plan is picked. It sends the months and currency
        // as they are at the moment of the tap.
        JpPrimaryButton(
            Strings.tr("Continuer vers le paiement", "Continue to payment"),
            onClick = { selected.value?.let { onProceedCheckout(it.code, months.value, currency.value) } },
            enabled = selected.value != null && !busy.value,
        )
        // The trial card appears only when the trial is enabled, has not been used, and no
        // subscription is active.
        if (trialConfig.value.trialEnabled && !trialConfig.value.trialUsed && !session.hasActiveSubscription) {
            JpCard {
                SubscriptionTrialButton(scope, api, session, isOnboarding, prefs, onContinue, routers, trialConfig, busy, message,
                    used, plans, selected, catalogVersion, currencyChosen, currency, invoices)
            }
        }
        JpCard {
            ActivationCodeSection(scope, api, session, isOnboarding, prefs, onContinue, routers, activationCode, busy, message,
                used, plans, selected, trialConfig, catalogVersion, currencyChosen, currency, invoices, months)
        }
        // In onboarding the screen offers "Later" and no billing history. Elsewhere it shows the
        // invoices with each gateway name's first letter raised, for example "card" becomes
        // "Card".
        if (isOnboarding) {
            TextButton(onClick = onLater) { Text(Strings.tr("Plus tard", "Later")) }
        } else {
            BillingSection(invoices.value) { gateway -> gateway.replaceFirstChar { it.uppercase() } }
            TextButton(onClick = onBack) { Text(Strings.back) }
        }
    }

    // Drawn outside the scrolling column so it overlays the screen. Both dismissing and OK clear
    // details, which closes it.
    details.value?.let { plan ->
        AlertDialog(
            onDismissRequest = { details.value = null },
            title = { Text(plan.name) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.xs)) {
                    // A blank description is skipped, and each feature gets its own check-marked
                    // line.
                    if (plan.description.isNotBlank()) Text(plan.description)
                    plan.features.forEach { Text("✓ $it") }
                }
            },
            confirmButton = { TextButton(onClick = { details.value = null }) { Text(Strings.ok) } },
        )
    }
}

/** The monthly price of [plan] in [currency]: its own price there, else the USD price at the cloud's rate. */
internal fun planPrice(plan: CloudPlan, currency: String, config: BillingConfig): String {
    // The USD base is priceUsd when positive, otherwise priceMonth.
    val usd = plan.priceUsd.takeIf { it > 0 } ?: plan.priceMonth
    val amount = when {
        // The match on "CDF" ignores case. The plan's own CDF price wins when positive; otherwise
        // the USD base is converted, so priceUsd 0, priceMonth 10 and a rate of 2800 give 28000.
        // Any other code shows the USD base unchanged.
        currency.equals("CDF", true) -> plan.priceCdf.takeIf { it > 0 } ?: (usd * config.usdCdfRate)
        else -> usd
    }
    // The currency code is appended exactly as passed, with no change of case.
    return "${ActivityAssistant.formatAmount(amount)} $currency"
}

/** Reloads the router use and the billing state (plans, subscription, invoices) into the screen's holders. */
internal fun refresh(
    routers: RouterRepository,
    scope: CoroutineScope,
    used: MutableState<Int>,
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
    invoices: MutableState<List<Invoice>>,
) {
    // The router count is set right away, outside the coroutine, before the billing reload starts.
    used.value = routers.listRouters().size
    // The billing reload runs in the screen's coroutine scope, so refresh returns before it
    // finishes, and the work ends if the screen leaves composition.
    scope.launch {
        refreshSubscription(api, onboarding, session, plans, selected, trialConfig, catalogVersion, currencyChosen, currency,
            prefs, onContinue, message, invoices)
    }
}

/** Ends the activation step: the choice is recorded and the start goes on. */
internal fun finish(prefs: AppPreferences, onContinue: () -> Unit) {
    // The flag is written before the callback runs, so it is already stored when the next step
    // begins.
    prefs.activationDecided = true
    onContinue()
}
