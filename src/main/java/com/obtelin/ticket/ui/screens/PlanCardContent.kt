/*
 * Builds the body of one internet plan card as a lambda that runs inside a caller's Column: a name
 * and price header, detail lines, router profile chips and action buttons. The card shares state
 * with its screen only through the MutableState holders it receives. It reads expiry profiles to
 * pick chip labels, and it writes the pending delete, the status message, the plan list and the
 * clock flag. Editing goes out through a callback. The apply button launches a coroutine on the
 * given scope that pushes the profile to the router and then refreshes the shared state.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import com.obtelin.ticket.data.repository.PlanRepository
import com.obtelin.ticket.data.repository.RouterApplyOutcome
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.data.repository.applyProfile
import com.obtelin.ticket.domain.model.InternetPlan
import com.obtelin.ticket.domain.model.PlanTimeType
import com.obtelin.ticket.ui.components.JpStatusChip
import com.obtelin.ticket.ui.components.JpStatusKind
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinColors
import com.obtelin.ticket.ui.theme.ObteLinSpacing

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Returns a composable ColumnScope lambda instead of drawing anything itself, so nothing renders
 * until the caller invokes it inside a column. Every value is captured when the lambda is created.
 */
internal fun planCardContent(plan: InternetPlan, expiryProfiles: MutableState<Set<String>>, onEdit: (String) -> Unit, confirmDelete: MutableState<InternetPlan?>, scope: CoroutineScope, routerRepo: RouterRepository, repo: PlanRepository, message: MutableState<String?>, plans: MutableState<List<InternetPlan>>, clockWrong: MutableState<Boolean>
): @Composable (ColumnScope.() -> Unit) = {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        Text(
            plan.name,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.onSurface
        )
        // The price goes through trimNum before the currency is appended. The selling price below
        // is formatted the same way.
        Text("${trimNum(plan.price)} ${plan.currency}", color = ObteLinColors.magentaBright, fontWeight = FontWeight.Bold)
    }
    Text(
        "${Strings.validity}: ${plan.effectiveValidity()}  •  ${plan.rateLimit ?: "—"}  •  ${if (plan.timeType == PlanTimeType.ELAPSED) Strings.elapsedMode else Strings.pausedMode}",
        style = MaterialTheme.typography.bodyMedium,
        color = MaterialTheme.colorScheme.onSurfaceVariant
    )
    // Shared devices, selling price and user lock.
    Text(
        "${Strings.sharedUsers}: ${plan.sharedUsers}" +
                (if (plan.sellingPrice > 0) "  •  ${Strings.sellingPrice}: ${trimNum(plan.sellingPrice)} ${plan.currency}" else "") +
                (if (plan.lockUser) "  •  🔒" else ""),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant
    )
    // Router profile state.
    plan.routerProfileName?.let { profileName ->
        Row(
            Modifier.padding(top = ObteLinSpacing.xxs),
            horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.xs),
            verticalAlignment = Alignment.Top
        ) {
            // The profile chip always uses the Completed kind, whatever the plan's time type.
            JpStatusChip(profileName, kind = JpStatusKind.Completed)
            // Expiry indicator for elapsed-time plans: active while the profile is in use.
            if (plan.timeType == PlanTimeType.ELAPSED) {
                // Reading expiryProfiles.value during composition makes the card recompose when
                // that set changes. With the set {"p1"} and profile "p1", the chip shows
                // expiryActive; any other name shows expiryInactive.
                val active = profileName in expiryProfiles.value
                JpStatusChip(
                    if (active) Strings.expiryActive else Strings.expiryInactive,
                    kind = if (active) JpStatusKind.Active else JpStatusKind.Neutral
                )
            }
        }
    }
    Row(
        Modifier.padding(top = ObteLinSpacing.xs),
        horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.sm),
        verticalAlignment = Alignment.Top
    ) {
        // Only the plan id leaves the card, so the callback must find the plan again by id.
        OutlinedButton(onClick = { onEdit(plan.id) }, shape = MaterialTheme.shapes.medium) { Text(Strings.edit) }
        // Nothing is deleted here. The plan is only stored in confirmDelete for whatever observes
        // that state.
        OutlinedButton(onClick = { confirmDelete.value = plan }, shape = MaterialTheme.shapes.medium) { Text(Strings.delete) }
        // Apply the plan's router profile on demand — elapsed plans only.
        if (plan.timeType == PlanTimeType.ELAPSED) {
            // The button appears only for an elapsed plan that also has a profile name.
            plan.routerProfileName?.let { prof ->
                OutlinedButton(onClick = {
                    scope.launch {
                        // A null rate limit is sent as an empty string. The shared count and
                        // upload/download totals come from the effective* methods rather than the
                        // raw fields.
                        val outcome = routerRepo.applyProfile(
                            prof, plan.rateLimit ?: "", plan.effectiveShared(),
                            totalUploadLimit = plan.effectiveTotalUploadK(),
                            totalDownloadLimit = plan.effectiveTotalDownloadK()
                        )
                        // The when covers both outcomes, so every tap replaces any earlier
                        // message.
                        message.value = when (outcome) {
                            is RouterApplyOutcome.Applied -> "${Strings.routerApplied}: ${outcome.name}"
                            is RouterApplyOutcome.Failed -> "${Strings.routerError}: ${outcome.message}"
                        }
                        // Re-fetch the plans so the profile-applied state reflects the router.
                        plans.value = repo.listPlansLive().getOrNull() ?: plans.value
                        // Both refreshes run after every apply, success or failure, one after
                        // another. When the live plan read fails or the router clock cannot be
                        // read, the previous value is kept, so a failed fetch leaves the list and
                        // clock flag unchanged.
                        clockWrong.value = repo.expiryDiagnostics().takeIf { it.clock != null }?.clockLooksWrong ?: clockWrong.value
                    }
                }, shape = MaterialTheme.shapes.medium) { Text(Strings.applyToRouter) }
            }
        }
    }
}
