/*
 * The checkout of a plan: first the recap (plan, months, currency and the total at the
 * catalogue's price), then, once the cloud has recorded the payment request, what to pay (amount,
 * reference, the cloud's instructions and its payment page when it gives one) and a check of the
 * payment, which ends the checkout once the subscription is active.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.obtelin.ticket.data.cloud.BillingConfig
import com.obtelin.ticket.data.cloud.CheckoutResponse
import com.obtelin.ticket.data.cloud.CloudPlan
import com.obtelin.ticket.data.cloud.CloudSession
import com.obtelin.ticket.data.cloud.ObteLinApiClient
import com.obtelin.ticket.data.expiry.ActivityAssistant
import com.obtelin.ticket.platform.ShareHelper
import com.obtelin.ticket.ui.components.JpCard
import com.obtelin.ticket.ui.components.JpPrimaryButton
import com.obtelin.ticket.ui.components.JpScreenHeader
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinSpacing
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

/**
 * plan is a catalogue code. It is matched against the plans from billingStatus to get the display
 * name and prices, and is sent unchanged to checkout.
 */
@Composable
fun CheckoutScreen(plan: String, months: Int, currency: String, onBack: () -> Unit, onDone: () -> Unit) {
    val api = koinInject<ObteLinApiClient>()
    val session = koinInject<CloudSession>()
    val share = koinInject<ShareHelper>()
    val scope = rememberCoroutineScope()

    var step by remember { mutableStateOf(CheckoutStep.RECAP) }
    var catalogPlan by remember { mutableStateOf<CloudPlan?>(null) }
    // Starts from the session's cached billing config, so the gateway and exchange rate are usable
    // before billingStatus answers; a successful answer replaces it.
    var config by remember { mutableStateOf(session.billingConfig.value) }
    var payment by remember { mutableStateOf<CheckoutResponse?>(null) }
    var busy by remember { mutableStateOf(false) }
    // The pair is the text and whether it is good news. True is drawn in the primary colour, false
    // in the error colour.
    var message by remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    var paid by remember { mutableStateOf(false) }

    // The checkout ends from composition once the payment is seen, not from the checking coroutine.
    LaunchedEffect(paid) { if (paid) onDone() }

    // Keyed on plan, so a new plan code fetches again. If the code is not in the catalogue,
    // catalogPlan stays null, which hides the total and keeps Pay disabled.
    LaunchedEffect(plan) {
        api.billingStatus()
            .onSuccess { status -> catalogPlan = status.plans.firstOrNull { it.code == plan }; config = status.config }
            .onFailure { message = (it.message ?: Strings.serverUnreachable) to false }
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(ObteLinSpacing.screen),
        verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.md),
    ) {
        // Until the catalogue answers, or when the code is unknown, the raw plan code stands in as
        // the subtitle.
        JpScreenHeader(Strings.tr("Paiement", "Checkout"), subtitle = catalogPlan?.name ?: plan)
        message?.let { (text, ok) ->
            Text(text, color = if (ok) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error)
        }
        when (step) {
            CheckoutStep.RECAP -> {
                JpCard {
                    Text(catalogPlan?.name ?: plan, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                    Text("$months ${Strings.months} · $currency")
                    // The total needs the catalogue's prices, so it is omitted while catalogPlan
                    // is null.
                    catalogPlan?.let { p ->
                        Text(
                            Strings.tr("Total : ", "Total: ") + checkoutTotal(p, months, currency, config),
                            style = MaterialTheme.typography.titleLarge,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
                // Clears the old message and sets busy before launching, so a second press cannot
                // start a second checkout while the first is running.
                JpPrimaryButton(
                    Strings.tr("Payer", "Pay"),
                    onClick = {
                        busy = true
                        message = null
                        scope.launch {
                            // Uses whatever defaultGateway config holds at the moment of the
                            // click, cached or refreshed.
                            api.checkout(plan, months, currency, config.defaultGateway)
                                .onSuccess { payment = it; step = CheckoutStep.PAY }
                                .onFailure { message = (it.message ?: Strings.serverUnreachable) to false }
                            // Runs after either branch in the same coroutine, so busy is cleared
                            // on success and on failure.
                            busy = false
                        }
                    },
                    enabled = !busy && catalogPlan != null,
                )
            }
            // PAY is only set together with a payment, so the null case draws nothing but the back
            // button.
            CheckoutStep.PAY -> payment?.let { p ->
                JpCard {
                    Text(Strings.tr("Montant à payer", "Amount to pay"), color = MaterialTheme.colorScheme.onSurfaceVariant)
                    // The amount is formatted with the same helper as the recap total, followed by
                    // the currency the cloud returns.
                    Text("${ActivityAssistant.formatAmount(p.amount.toDouble())} ${p.currency}",
                        style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                    Text(Strings.tr("Référence : ", "Reference: ") + p.transactionId)
                    if (p.message.isNotBlank()) Text(p.message, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    // The payment page button appears only when the cloud supplies a non-blank
                    // URL.
                    if (p.paymentUrl.isNotBlank()) {
                        OutlinedButton(onClick = { share.openUrl(p.paymentUrl) }, modifier = Modifier.fillMaxWidth(),
                            shape = MaterialTheme.shapes.medium) { Text(Strings.tr("Ouvrir la page de paiement", "Open the payment page")) }
                    }
                }
                JpPrimaryButton(
                    Strings.tr("Vérifier le paiement", "Check payment"),
                    onClick = {
                        busy = true
                        scope.launch {
                            // Each press queries the transaction once; nothing polls in the
                            // background.
                            api.paymentStatus(p.transactionId)
                                .onSuccess { status ->
                                    if (status.active) {
                                        // The session is refreshed only if this second call
                                        // succeeds. A failure here is ignored and the checkout
                                        // still ends as paid.
                                        api.billingStatus().onSuccess {
                                            session.updateSubscription(it.toSubscriptionState())
                                            session.updateBillingConfig(it.config)
                                        }
                                        message = Strings.tr("Paiement reçu : abonnement actif.", "Payment received: subscription active.") to true
                                        // Setting paid triggers the LaunchedEffect that calls
                                        // onDone.
                                        paid = true
                                    } else {
                                        // A pending payment is reported with true, so it appears
                                        // in the primary colour and not as an error.
                                        message = Strings.tr("Paiement en attente.", "Payment pending.") to true
                                    }
                                }
                                .onFailure { message = (it.message ?: Strings.serverUnreachable) to false }
                            busy = false
                        }
                    },
                    enabled = !busy,
                )
            }
        }
        // Shown in both steps, so the user can leave before paying or while the payment is still
        // pending.
        TextButton(onClick = onBack) { Text(Strings.back) }
    }
}

/** The price of [months] months of [plan] in [currency], at the catalogue's monthly price. */
private fun checkoutTotal(plan: CloudPlan, months: Int, currency: String, config: BillingConfig): String {
    // A priceUsd of zero or less falls back to priceMonth. For example, priceUsd 5 over 3 months
    // gives 15.
    val usd = (plan.priceUsd.takeIf { it > 0 } ?: plan.priceMonth) * months
    // The currency match ignores case. For CDF, a positive priceCdf is multiplied by months;
    // otherwise the USD total is converted, so 15 at a rate of 2800 gives 42000. Any other
    // currency shows the USD figure under that currency's code.
    val amount = if (currency.equals("CDF", true)) (plan.priceCdf.takeIf { it > 0 }?.times(months) ?: (usd * config.usdCdfRate)) else usd
    return "${ActivityAssistant.formatAmount(amount)} $currency"
}
