/*
 * Renders the plan-creation form section inside a caller's column. It covers the name, the
 * validity amount and unit, the time type, the rate limit, the purchase and selling prices, the
 * device lock with its usage hint, an expiry toggle for elapsed plans, and a collapsible block of
 * advanced options. Every value lives in a MutableState passed in by the caller, so the class
 * keeps no state of its own. Each control writes straight back to its state, and because invoke
 * reads those states, recomposition redraws whatever depends on them.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.domain.model.PlanExpiryMode
import com.obtelin.ticket.domain.model.PlanTimeType
import com.obtelin.ticket.ui.components.jpTextFieldColors
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinColors
import com.obtelin.ticket.ui.theme.ObteLinSpacing

import kotlin.ranges.coerceAtLeast
import kotlin.text.toIntOrNull

/**
 * Holds the caller-owned state holders that the form reads and writes. sharedUsers is only read
 * here for the usage hint and has no input field in this section, so its value always comes from
 * outside this class.
 */
internal class PlanCreateSectionContent(
    private val name: MutableState<String>,
    private val validityValue: MutableState<String>,
    private val unitMenu: MutableState<Boolean>,
    private val validityUnit: MutableState<ValidityUnit>,
    private val typeMenu: MutableState<Boolean>,
    private val timeType: MutableState<PlanTimeType>,
    private val rateLimit: MutableState<String>,
    private val price: MutableState<String>,
    private val prefs: AppPreferences,
    private val sellingPrice: MutableState<String>,
    private val lockUser: MutableState<Boolean>,
    private val sharedUsers: MutableState<String>,
    private val expiryMode: MutableState<PlanExpiryMode>,
    private val showAdvanced: MutableState<Boolean>,
    private val gracePeriod: MutableState<String>,
    private val addressPool: MutableState<String>,
    private val parentQueue: MutableState<String>,
) {

        /**
         * Being an operator invoke, an instance can be called like a composable function from a
         * Column's content. with(scope) puts the caller's ColumnScope in effect, which is what
         * makes AnimatedVisibility below resolve to its column overload.
         */
        @Composable
        operator fun invoke(scope: ColumnScope): Unit = with(scope) {
            // The name is stored unfiltered, so any characters, including an empty string, pass
            // through; singleLine only stops line breaks.
            OutlinedTextField(
                value = name.value,
                onValueChange = { name.value = it },
                label = { Text(Strings.planNameLabel) },
                singleLine = true,
                shape = MaterialTheme.shapes.medium,
                modifier = Modifier.fillMaxWidth()
            )
            // Validite : valeur + unite
            Row(
                horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.sm),
                verticalAlignment = Alignment.Top
            ) {
                // Only digit characters survive the filter, so pasting "3 days" stores "3". A
                // blank value is still possible, and length is not bounded here.
                OutlinedTextField(
                    value = validityValue.value,
                    onValueChange = { validityValue.value = it.filter { it.isDigit() } },
                    label = { Text(Strings.validityLabel) },
                    singleLine = true,
                    shape = MaterialTheme.shapes.medium,
                    modifier = Modifier.weight(1f)
                )
                // With weights 1 and 1.3, the unit picker takes about 57% of the row's width left
                // after the spacing. unitMenu is the open flag; the box toggles it, and it is
                // cleared by a selection or a dismissal.
                ExposedDropdownMenuBox(
                    expanded = unitMenu.value,
                    onExpandedChange = { unitMenu.value = it },
                    modifier = Modifier.weight(1.3f)
                ) {
                    // The field is read-only with an ignored onValueChange, so the only way to
                    // change the unit is through the menu. The PrimaryNotEditable anchor makes a
                    // tap open the menu instead of a keyboard.
                    OutlinedTextField(
                        value = validityUnit.value.label(),
                        onValueChange = {},
                        readOnly = true,
                        label = { Text(Strings.validityUnit) },
                        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = unitMenu.value) },
                        shape = MaterialTheme.shapes.medium,
                        colors = jpTextFieldColors(),
                        modifier = Modifier
                            .menuAnchor(MenuAnchorType.PrimaryNotEditable)
                            .fillMaxWidth()
                    )
                    // This menu shares the unitMenu flag with the box and the trailing icon, so
                    // all three always agree on whether it is open.
                    ExposedDropdownMenu(
                        expanded = unitMenu.value,
                        onDismissRequest = { unitMenu.value = false }
                    ) {
                        // One item is built per ValidityUnit constant, in declaration order. A
                        // click sets the unit and closes the menu in the same handler.
                        ValidityUnit.values().forEach { u ->
                            DropdownMenuItem(
                                text = { Text(u.label()) },
                                onClick = { validityUnit.value = u; unitMenu.value = false }
                            )
                        }
                    }
                }
            }
            // The hint is static and is shown no matter which unit is chosen.
            Text(
                Strings.simpleValidityHint,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )

            // Type de temps
            ExposedDropdownMenuBox(
                expanded = typeMenu.value,
                onExpandedChange = { typeMenu.value = it }
            ) {
                // The time-type picker follows the same read-only anchor pattern as the unit
                // picker, driven by typeMenu instead of unitMenu.
                OutlinedTextField(
                    value = timeType.value.label(),
                    onValueChange = {},
                    readOnly = true,
                    label = { Text(Strings.timeType) },
                    trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = typeMenu.value) },
                    shape = MaterialTheme.shapes.medium,
                    colors = jpTextFieldColors(),
                    modifier = Modifier
                        .menuAnchor(MenuAnchorType.PrimaryNotEditable)
                        .fillMaxWidth()
                )
                ExposedDropdownMenu(
                    expanded = typeMenu.value,
                    onDismissRequest = { typeMenu.value = false }
                ) {
                    // Every PlanTimeType constant becomes an item, so the menu lists all types in
                    // enum order.
                    PlanTimeType.values().forEach { t ->
                        DropdownMenuItem(
                            text = { Text(t.label()) },
                            onClick = { timeType.value = t; typeMenu.value = false }
                        )
                    }
                }
            }
            // Only ELAPSED gets elapsedHint; every other time type falls to pausedHint.
            Text(
                text = if (timeType.value == PlanTimeType.ELAPSED) Strings.elapsedHint else Strings.pausedHint,
                style = MaterialTheme.typography.bodySmall,
                color = ObteLinColors.Cyan
            )

            // Limite de debit
            OutlinedTextField(
                value = rateLimit.value,
                onValueChange = { rateLimit.value = it },
                label = { Text(Strings.rateLimitLabel) },
                placeholder = { Text(Strings.rateLimitPlaceholder) },
                singleLine = true,
                shape = MaterialTheme.shapes.medium,
                modifier = Modifier.fillMaxWidth()
            )
            // Prix d'achat + prix de vente
            Row(
                horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.sm),
                verticalAlignment = Alignment.Top
            ) {
                // A comma is turned into '.', then only digits and '.' are kept:
                // typing "12,50" stores "12.50".
                OutlinedTextField(
                    value = price.value,
                    onValueChange = { price.value = it.replace(',', '.').filter { it.isDigit() || it == '.' } },
                    label = { Text(Strings.purchasePriceOptional) },
                    singleLine = true,
                    shape = MaterialTheme.shapes.medium,
                    modifier = Modifier.weight(1f)
                )
                // The selling price uses the same digit-and-dot filter as the purchase price, so
                // both fields accept the same characters.
                OutlinedTextField(
                    value = sellingPrice.value,
                    onValueChange = { sellingPrice.value = it.replace(',', '.').filter { it.isDigit() || it == '.' } },
                    label = { Text(Strings.sellingPriceOptional) },
                    singleLine = true,
                    shape = MaterialTheme.shapes.medium,
                    modifier = Modifier.weight(1f)
                )
            }

            // Lier le code a l'appareil
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = ObteLinSpacing.xxs),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The label and switch sit at opposite ends of the row because of SpaceBetween.
                Text(
                    Strings.lockUser,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurface
                )
                // The switch writes lockUser directly, which recomputes the usage hint below on
                // the next composition.
                Switch(
                    checked = lockUser.value,
                    onCheckedChange = { lockUser.value = it }
                )
            }

            // Texte d'aide selon le verrouillage et le nombre d'appareils partages (au moins 1).
            val sharedCount = sharedUsers.value.toIntOrNull()?.coerceAtLeast(1) ?: 1
            // sharedCount falls back to 1 when the text is blank, non-numeric or too large for an
            // Int, and is raised to 1 when it is 0 or negative: "" gives 1, "-3" gives 1, "4"
            // gives 4. An unlocked code reports the count; a locked code with count 1 uses the
            // single-device wording; a locked code with count 2 or more names the count.
            val usageHint = if (!lockUser.value) {
                // Strings.tr receives the French text first and the English text second, and the
                // same count is interpolated into both.
                Strings.tr(
                    "Code utilisable sur ${sharedCount} appareil(s) à la fois, n'importe lesquels.",
                    "Code usable on ${sharedCount} device(s) at a time."
                )
            } else if (sharedCount == 1) {
                // This branch is reached only when lockUser is on and sharedCount is exactly 1, so
                // no number appears in it.
                Strings.tr(
                    "Code réservé au 1er appareil qui se connecte.",
                    "Code bound to the first device."
                )
            } else {
                // This branch is reached only when lockUser is on and sharedCount is 2 or more.
                Strings.tr(
                    "Code réservé aux $sharedCount premiers appareils qui se connectent ; tout autre appareil est refusé.",
                    "Code bound to the first $sharedCount devices."
                )
            }
            // The hint reads both lockUser and sharedUsers, so a change to either one refreshes
            // it.
            Text(
                text = usageHint,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )

            // Bascule d'expiration, seulement pour le type ELAPSED : ON = NOTICE, OFF = REMOVE.
            if (timeType.value == PlanTimeType.ELAPSED) {
                // The row is composed only while the type is ELAPSED. Switching to another type
                // hides it but does not reset expiryMode, which keeps its last value.
                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = ObteLinSpacing.xxs),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The column takes the remaining width via weight(1f), so long title or hint
                    // text wraps instead of pushing the switch off the row.
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // This is the title of the keep-expired toggle; the explanatory text
                        // follows in a smaller style.
                        Text(
                            Strings.keepExpired,
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurface
                        )
                        // The hint stays visible under the title whether the switch is on or off.
                        Text(
                            Strings.keepExpiredHint,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                    // The switch shows on only for NOTICE; any other mode shows off. Toggling
                    // writes only NOTICE or REMOVE, so after one toggle the mode is always one of
                    // those two.
                    Switch(
                        checked = expiryMode.value == PlanExpiryMode.NOTICE,
                        onCheckedChange = { expiryMode.value = if (it) PlanExpiryMode.NOTICE else PlanExpiryMode.REMOVE }
                    )
                }
            }

            // === OPTIONS AVANCEES (repliees) ===
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { showAdvanced.value = !showAdvanced.value }
                    .padding(top = ObteLinSpacing.xxs),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The whole header row is clickable and flips showAdvanced. Because padding is
                // applied after clickable, the top padding is part of the touch area.
                Text(
                    Strings.advancedOptions,
                    style = MaterialTheme.typography.titleSmall,
                    color = ObteLinColors.MagentaBright,
                    fontWeight = FontWeight.SemiBold
                )
                // The arrow points up while the section is open and down while it is closed,
                // mirroring showAdvanced.
                Icon(
                    imageVector = if (showAdvanced.value) Icons.Default.KeyboardArrowUp else Icons.Default.KeyboardArrowDown,
                    contentDescription = null,
                    tint = ObteLinColors.MagentaBright
                )
            }
            // In a ColumnScope, AnimatedVisibility expands and collapses vertically. While hidden,
            // the fields below are not composed, but their states persist, so values typed earlier
            // survive a collapse.
            AnimatedVisibility(visible = showAdvanced.value) {
                // Spacing is set on this inner column because the advanced fields are grouped
                // under one animated child rather than placed directly in the caller's column.
                Column(verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.sm)) {
                    // Digits, ',' and '.' are kept, so "1,5" and "1.5" are both stored as typed.
                    // This differs from the price fields, which turn commas into '.'.
                    OutlinedTextField(
                        value = gracePeriod.value,
                        onValueChange = { gracePeriod.value = it.filter { ch -> ch.isDigit() || ch == ',' || ch == '.' } },
                        label = { Text(Strings.gracePeriod) },
                        supportingText = { Text(Strings.gracePeriodHint) },
                        singleLine = true,
                        shape = MaterialTheme.shapes.medium,
                        modifier = Modifier.fillMaxWidth()
                    )
                    // The address pool is free text with no filtering; its expected format is
                    // described only by the supporting hint.
                    OutlinedTextField(
                        value = addressPool.value,
                        onValueChange = { addressPool.value = it },
                        label = { Text(Strings.addressPool) },
                        supportingText = { Text(Strings.addressPoolHint) },
                        singleLine = true,
                        shape = MaterialTheme.shapes.medium,
                        modifier = Modifier.fillMaxWidth()
                    )
                    // The parent queue is stored exactly as typed, with no supporting hint and no
                    // filtering.
                    OutlinedTextField(
                        value = parentQueue.value,
                        onValueChange = { parentQueue.value = it },
                        label = { Text(Strings.parentQueue) },
                        singleLine = true,
                        shape = MaterialTheme.shapes.medium,
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            }
        }
    }
