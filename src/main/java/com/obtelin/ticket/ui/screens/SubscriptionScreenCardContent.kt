/*
 * Renders the activation-code part of the subscription card and wires its three actions (redeem a
 * code, request manual activation for the chosen plan, reload) to shared MutableState holders. All
 * screen state is hoisted by the caller and passed in, so these handlers only read and write it
 * and hand it on to redeemActivationCode and refresh. The busy flag is the common lock: every
 * button is disabled while it is true. The actions launch work in the caller's CoroutineScope
 * rather than blocking composition.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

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

/**
 * Bloque "Activation code" + botones (redeem / activación manual / actualizar).
 */
@Composable
internal fun ColumnScope.ActivationCodeSection(
    scope: CoroutineScope,
    api: ObteLinApiClient,
    session: CloudSession,
    onboarding: Boolean,
    prefs: AppPreferences,
    onContinue: () -> Unit,
    routers: RouterRepository,
    activationCode: MutableState<String>,
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
    used: MutableState<Int>,
    plans: MutableState<List<CloudPlan>>,
    selected: MutableState<CloudPlan?>,
    trialConfig: MutableState<BillingConfig>,
    catalogVersion: MutableState<String>,
    currencyChosen: MutableState<Boolean>,
    currency: MutableState<String>,
    invoices: MutableState<List<Invoice>>,
    months: MutableState<Int>
) {
    JpSectionHeader(Strings.activationCode)
    Text(
        Strings.activationCodeHint,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall
    )
    // Input is uppercased on every keystroke, so typing "ab12" stores "AB12" and redeem always
    // sends the uppercase form.
    OutlinedTextField(
        value = activationCode.value,
        onValueChange = { activationCode.value = it.uppercase() },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(Strings.activationCode) },
        singleLine = true,
        shape = MaterialTheme.shapes.medium
    )
    // The button stays disabled for an empty or whitespace-only code such as "   " because
    // isNotBlank is false.
    JpPrimaryButton(
        text = Strings.redeemCode,
        enabled = !busy.value && activationCode.value.isNotBlank(),
        onClick = {
            busy.value = true
            message.value = null
            scope.launch {
                // Every piece of screen state is forwarded so the redeem flow can set the message,
                // update plans and invoices, and clear busy itself; this lambda never resets busy.
                redeemActivationCode(
                    api,
                    activationCode,
                    session,
                    onboarding,
                    message,
                    prefs,
                    onContinue,
                    routers,
                    scope,
                    used,
                    plans,
                    selected,
                    trialConfig,
                    catalogVersion,
                    currencyChosen,
                    currency,
                    invoices,
                    busy
                )
            }
        }
    )
    // Manual activation needs a selected plan and uses the current months value as the requested
    // duration.
    OutlinedButton(
        onClick = {
            val plan = selected.value
            if (plan == null) {
                // The plan is read once into a local, so the null check and the later plan.code
                // use see the same value even if the selection changes meanwhile.
                message.value = Strings.choosePlan
            } else {
                busy.value = true
                // Clearing the message first stops an earlier error from lingering while the new
                // request runs.
                message.value = null
                scope.launch {
                    api.requestManualActivation(plan.code, months.value).onSuccess {
                        // A blank server message falls back to the activation hint text, so
                        // success never shows an empty message.
                        message.value = it.message.ifBlank { Strings.activationCodeHint }
                        // Only a successful request triggers a reload of plans, usage and
                        // invoices. A failure just shows the error.
                        refresh(
                            routers,
                            scope,
                            used,
                            api,
                            onboarding,
                            session,
                            plans,
                            selected,
                            trialConfig,
                            catalogVersion,
                            currencyChosen,
                            currency,
                            prefs,
                            onContinue,
                            message,
                            invoices
                        )
                    }.onFailure { message.value = it.message }
                    // This runs after either the onSuccess or the onFailure branch, so the buttons
                    // unlock whatever the result was.
                    busy.value = false
                }
            }
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = !busy.value && selected.value != null,
        shape = MaterialTheme.shapes.medium
    ) { Text(Strings.tr("Demander l'activation", "Request activation")) }
    // Refresh needs no plan or code, only that no other action is running, and it calls refresh
    // directly without touching busy.
    OutlinedButton(
        onClick = {
            refresh(
                routers,
                scope,
                used,
                api,
                onboarding,
                session,
                plans,
                selected,
                trialConfig,
                catalogVersion,
                currencyChosen,
                currency,
                prefs,
                onContinue,
                message,
                invoices
            )
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = !busy.value,
        shape = MaterialTheme.shapes.medium
    ) { Text(Strings.refresh) }
}
