/*
 * Renders the named-account form as a receiver-style composable over a ColumnScope, showing the
 * values of the spec it was built with. Every control writes a modified copy of that spec into
 * edit, so the shared edit state is the only output of user input. The original state chooses
 * between creating and updating, and it decides how a change of kind is handled. The submit button
 * passes the shared busy, message, account, plan and online states to act along with the
 * repository call. Because spec and err are fixed at construction, the form shows new values only
 * when it is built again from the updated state.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.obtelin.ticket.data.accounts.AccountKind
import com.obtelin.ticket.data.accounts.AccountSpec
import com.obtelin.ticket.data.accounts.DeviceMode
import com.obtelin.ticket.data.accounts.NamedAccount
import com.obtelin.ticket.data.filter.SiteFilter
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.data.repository.createNamedAccount
import com.obtelin.ticket.data.repository.updateNamedAccount
import com.obtelin.ticket.ui.components.JpPrimaryButton
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinColors

import kotlinx.datetime.Clock
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.TimeZone
import kotlinx.datetime.plus
import kotlinx.datetime.todayIn

/** Formulaire de saisie d'un compte nommé. */

internal class NamedAccountsScreenContent(
    private val spec: AccountSpec,
    private val err: String?,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val repo: RouterRepository,
    private val original: MutableState<NamedAccount?>,
    private val edit: MutableState<AccountSpec?>,
    private val plans: MutableState<List<String>>,
    private val busy: MutableState<Boolean>,
    private val msg: MutableState<Pair<String, Boolean>?>,
    private val accounts: MutableState<List<NamedAccount>>,
    private val online: MutableState<Set<String>>,
) : @Composable (ColumnScope) -> Unit {
    /**
     * For an existing account, only the kind is replaced. For a new account, the kind's presets
     * are applied. All presets are built from the constructor's spec, not from edit.value.
     */
    private fun onKindSelected(k: AccountKind) {
        edit.value =
            spec.let { s ->
                // Compte existant : seul le type change ; nouveau compte :
                // préréglages propres au type choisi.
                if (original.value != null) {
                    s.copy(kind = k)
                } else {
                    when (k) {
                        // Lifetime is set only when no plans exist. A blank plan is filled with
                        // the first plan, or with an empty string when the list is empty.
                        AccountKind.CLIENT ->
                            s.copy(
                                kind = k, lifetime = plans.value.isEmpty(),
                                plan = s.plan.ifBlank { plans.value.firstOrNull().orEmpty() },
                                devices = 1,
                            )

                        // The end date is seven days after today in the system time zone, written
                        // in LocalDate's ISO text form. The FUP volume and the monthly reset are
                        // also cleared.
                        AccountKind.GUEST ->
                            s.copy(
                                kind = k, lifetime = plans.value.isEmpty(),
                                plan = s.plan.ifBlank { plans.value.firstOrNull().orEmpty() },
                                until = Clock.System.todayIn(TimeZone.currentSystemDefault())
                                    .plus(7, DateTimeUnit.DAY).toString(),
                                devices = 1,
                                fupGb = null, monthlyReset = false,
                            )

                        // The end date is removed and lifetime is forced. The plan is kept as it
                        // is.
                        AccountKind.STAFF ->
                            s.copy(
                                kind = k, lifetime = true, until = null,
                                devices = 2, deviceMode = DeviceMode.FIRST,
                            )

                        // An FUP volume that is already set is kept, and 100.0 is used only when
                        // it is null. The end date is left unchanged.
                        AccountKind.PARTNER ->
                            s.copy(
                                kind = k, lifetime = true,
                                devices = 3, deviceMode = DeviceMode.FIRST,
                                fupGb = s.fupGb ?: 100.0, monthlyReset = true,
                            )
                    }
                }
            }
    }

    /**
     * Each callback below copies the constructor's spec rather than edit.value. Two changes
     * therefore add up only if this content is rebuilt between them.
     */
    @Composable
    override fun invoke(jpCard: ColumnScope) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                original.value?.name ?: Strings.tr("Nouveau compte", "New account"),
                modifier = Modifier.weight(1f),
                fontWeight = FontWeight.Bold,
                fontSize = 17.sp,
            )
            // Only the shared edit state is set to null here. Nothing is sent to the repository.
            TextButton(onClick = { edit.value = null }) {
                Text("Effacer")
            }
        }
        // The selected kind chip is the one equal to spec.kind. Choosing a chip goes through
        // onKindSelected rather than a plain copy.
        Chips(
            AccountKind.entries,
            { it == spec.kind },
            { "${it.icon} ${it.label}" },
            kColor(spec.kind),
        ) { onKindSelected(it) }
        Text(spec.kind.hint, color = Color.Gray, fontSize = 12.sp)

        // Leading spaces are removed from the name on every keystroke and it is limited to 40
        // characters, so leading spaces never stay in the state.
        OutlinedTextField(
            value = spec.name,
            onValueChange = { edit.value = spec.copy(name = it.trimStart().take(40)) },
            label = { Text(Strings.tr("Nom", "Name")) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // Unlike the name, the password is not trimmed. It is only limited to 40 characters.
        OutlinedTextField(
            value = spec.password,
            onValueChange = { edit.value = spec.copy(password = it.take(40)) },
            label = { Text("Mot de passe — remis au client") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )

        // Validité
        Text(Strings.tr("Validité", "Validity"), fontWeight = FontWeight.SemiBold)
        // This is the plan list as it stood when this content was built. The validity callback and
        // the plan chips both use it.
        val plan = plans.value
        Chips(
            listOf(true, false),
            { it == spec.lifetime },
            { if (it) "♾ À vie" else "🎫 Sur un forfait" },
        ) {
            // Choosing "on a plan" while no plans exist leaves spec unchanged, so lifetime stays
            // on. Otherwise a blank plan becomes the first plan.
            edit.value =
                if (it) {
                    spec.copy(lifetime = true)
                } else if (plan.isEmpty()) {
                    spec
                } else {
                    spec.copy(
                        lifetime = false,
                        plan = spec.plan.ifBlank { plan.first() },
                    )
                }
        }
        // Plan chips appear for plan-based accounts, and for lifetime accounts when plans exist.
        // For example, with plans ["A"] and lifetime on, the options are ["", "A"], where "" shows
        // as "No plan".
        if (!spec.lifetime || plan.isNotEmpty()) {
            val options = if (spec.lifetime) listOf("") + plan else plan
            Chips(
                options,
                { it == spec.plan },
                { it.ifBlank { Strings.tr("Aucun forfait", "No plan") } },
            ) { edit.value = spec.copy(plan = it) }
        }
        // Accès limité dans le temps : le routeur désactive le compte ce jour-là.
        SwitchRow(
            Strings.tr("Couper l'accès à une date", "End access on a date"),
            Strings.tr(
                "Le routeur désactive le compte ce jour-là",
                "The router disables the account that day",
            ),
            spec.until != null,
        ) { on ->
            edit.value =
                spec.copy(
                    until =
                        if (on) {
                            // Turning the switch on sets the end date to one calendar month after
                            // today, in the system time zone.
                            Clock.System.todayIn(TimeZone.currentSystemDefault())
                                .plus(1, DateTimeUnit.MONTH).toString()
                        } else {
                            null
                        },
                )
        }
        // The date is typed as free text, trimmed and cut to 10 characters, which is the length of
        // the YYYY-MM-DD form shown in the label. It is not parsed here.
        if (spec.until != null) {
            OutlinedTextField(
                value = spec.until.orEmpty(),
                onValueChange = { edit.value = spec.copy(until = it.trim().take(10)) },
                label = { Text("AAAA-MM-JJ") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
        }

        // Vitesse
        Text(Strings.tr("Vitesse", "Speed"), fontWeight = FontWeight.SemiBold)
        // The empty option means no rate override, and its label refers to the plan's own speed.
        Chips(listOf("", "1M/2M", "2M/4M", "5M/10M", "10M/10M", "20M/20M"), { it == spec.rate }, {
            it.ifBlank { Strings.tr("Du forfait", "Plan's") }
        }) { edit.value = spec.copy(rate = it) }

        // Appareils
        Text(Strings.tr("Appareils", "Devices"), fontWeight = FontWeight.SemiBold)
        Chips(DeviceMode.entries, { it == spec.deviceMode }, { it.label }) {
            edit.value = spec.copy(deviceMode = it)
        }
        // In LIST mode, a typed list of MAC addresses replaces the device count chips. The devices
        // value is left as it was.
        if (spec.deviceMode != DeviceMode.LIST) {
            Chips(listOf(1, 2, 3, 4, 5, 10), { it == spec.devices }, { "$it" }) {
                edit.value = spec.copy(devices = it)
            }
        } else {
            // The text is split on commas, spaces and newlines, and blank pieces are dropped. For
            // example, "x, y\n" becomes ["x", "y"]. The typed text is shown while it still gives
            // the same list, so separators typed at the end stay in the field.
            val macText = remember { mutableStateOf(spec.macs.joinToString(", ")) }
            OutlinedTextField(
                value =
                    if (macText.value.split(',', ' ', '\n').map { it.trim() }.filter { it.isNotBlank() } == spec.macs) {
                        macText.value
                    } else {
                        spec.macs.joinToString(", ")
                    },
                onValueChange = { v ->
                    macText.value = v
                    edit.value =
                        spec.copy(
                            macs =
                                v
                                    .split(',', ' ', '\n')
                                    .map { it.trim() }
                                    .filter { it.isNotBlank() },
                        )
                },
                label = { Text("Adresses MAC (séparées par des virgules)") },
                modifier = Modifier.fillMaxWidth(),
            )
        }

        // FUP
        SwitchRow(
            "FUP",
            Strings.tr(
                "Vitesse réduite au-delà d'un volume",
                "Reduced speed past a volume",
            ),
            spec.fupGb != null,
        ) { edit.value = spec.copy(fupGb = if (it) spec.fupGb ?: 20.0 else null) }
        // The switch above brings back the current volume, or 20.0 when none is set, and turning
        // it off sets the volume to null. The volume and rate chips show only while a volume is
        // set.
        if (spec.fupGb != null) {
            // The volumes are shown as whole numbers with toLong(), so 5.0 appears as "5 Go".
            Chips(listOf(5.0, 10.0, 20.0, 50.0, 100.0, 200.0), { it == spec.fupGb }, { "${it.toLong()} Go" }) { edit.value = spec.copy(fupGb = it) }
            Chips(listOf("256k/512k", "512k/1M", "1M/2M"), { it == spec.fupRate }, { "→ $it" }) { edit.value = spec.copy(fupRate = it) }
        }
        // This switch is separate from the FUP switch, so monthlyReset stays stored even when no
        // FUP volume is set.
        SwitchRow(
            Strings.tr("Remise à zéro le 1er du mois", "Reset on the 1st"),
            Strings.tr(
                "Volume remis à zéro, pleine vitesse rendue",
                "Volume reset, full speed back",
            ),
            spec.monthlyReset,
        ) { edit.value = spec.copy(monthlyReset = it) }

        // Sites bloqués
        Text(Strings.tr("Sites bloqués", "Blocked sites"), fontWeight = FontWeight.SemiBold)
        // A category is selected when its id is in spec.blocked. Tapping it removes the id if it
        // is present and adds it if it is absent, so the same id is never added twice.
        Chips(
            SiteFilter.CATEGORIES,
            { it.id in spec.blocked },
            { "${it.icon} ${it.label}" },
            ObteLinColors.error,
        ) { c ->
            edit.value =
                spec.copy(
                    blocked =
                        if (c.id in spec.blocked) {
                            spec.blocked - c.id
                        } else {
                            spec.blocked + c.id
                        },
                )
        }

        // The same error that is shown here also disables the submit button below.
        err?.let { Text(it, color = ObteLinColors.error, fontSize = 12.sp) }
        // The label depends on whether an original account exists: create for a new account, save
        // for an existing one.
        JpPrimaryButton(
            text =
                if (original.value == null) {
                    Strings.tr("Créer sur le routeur", "Create on router")
                } else {
                    Strings.tr("Enregistrer", "Save")
                },
            enabled = !busy.value && err == null,
            onClick = {
                val current = original.value
                act(scope, busy, msg, repo, accounts, plans, online) {
                    // current is read at the moment of the click, before act runs, so the branch
                    // uses the account as it was when the user submitted.
                    if (current == null) {
                        repo.createNamedAccount(spec)
                    } else {
                        repo.updateNamedAccount(current, spec)
                    }
                    // The form state is cleared only after the repository call returns. If that
                    // call throws, this line is not reached and the form keeps its values.
                    edit.value = null
                }
            },
        )
    }
}
