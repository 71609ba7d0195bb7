/*
 * Renders the anchor field and the popup menu inside the exposed dropdown box. The field shows the
 * plan chosen in planFilter, falling back to the all-plans label, and its trailing icon is driven
 * by planMenu. The menu is open while planMenu is true and closes by resetting it on dismiss. It
 * lists plans through PlanDropdownMenuItems, which receives the same states.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier

import com.obtelin.ticket.ui.i18n.Strings

import kotlin.jvm.functions.Function3

/**
 * Champ du plan sélectionné et menu déroulant des plans.
 */
internal class PlanDropdownBoxContent(
    private val planFilter: MutableState<String?>,
    private val planMenu: MutableState<Boolean>,
    private val plans: List<String>,
) : Function3<ExposedDropdownMenuBoxScope, Composer, Int, Unit> {

    override fun invoke(box: ExposedDropdownMenuBoxScope, composer: Composer, i: Int) {
        var dirty = i
        // If the caller left the box's change bits unset, they are computed here. Identity
        // comparison is used when bit 8 is set and equality otherwise; the result stores 4 for
        // changed and 2 for unchanged.
        if ((dirty and 6) == 0) {
            val boxChanged = if ((dirty and 8) == 0) composer.changed(box) else composer.changedInstance(box)
            dirty = dirty or if (boxChanged) 4 else 2
        }
        // Skipping needs the box slot at 2, the lowest bit clear and bit 16 set. For example,
        // dirty 18 skips, while 20 (box changed) recomposes.
        if ((dirty and 0x13) == 18 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }

        if (isTraceInProgress()) {
            traceEventStart(-1454060168, dirty, -1, "com.obtelin.ticket.ui.screens.VoucherPrintScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (VoucherPrintScreen.kt:286)")
        }

        // A null filter means no plan is selected, so the field shows Strings.allPlans instead of
        // an empty value.
        val text = planFilter.value ?: Strings.allPlans
        // menuAnchor comes from the box scope and ties the popup's position to this field.
        val modifier = with(box) { Modifier.menuAnchor() }.fillMaxWidth()
        val shape = MaterialTheme.shapes.medium
        composer.startReplaceGroup(1849434622)
        var rememberedChange = composer.rememberedValue()
        // The no-op callback drops typed text, so the displayed value changes only when planFilter
        // does.
        if (rememberedChange == Composer.Empty) {
            // Champ en lecture seule : la sélection passe par le menu.
            rememberedChange = { _: String -> }
            composer.updateRememberedValue(rememberedChange)
        }
        @Suppress("UNCHECKED_CAST")
        val onValueChange = rememberedChange as (String) -> Unit
        composer.endReplaceGroup()
        OutlinedTextField(
            text,
            onValueChange,
            modifier,
            false,
            true,
            null,
            `ComposableSingletons$VoucherPrintScreenKt`.`lambda$281504658`,
            null,
            null,
            rememberComposableLambda(838748143, true, PlanDropdownTrailingIcon(planMenu), composer, 54),
            null,
            null,
            null,
            false,
            null,
            null,
            null,
            false,
            0,
            0,
            null,
            shape,
            null,
            composer,
            806903856,
            0,
            0,
            6290856
        )

        val expanded = planMenu.value
        composer.startReplaceGroup(5004770)
        var rememberedDismiss = composer.rememberedValue()
        // Cached once like the other callbacks; any dismissal simply sets planMenu to false.
        if (rememberedDismiss == Composer.Empty) {
            rememberedDismiss = { planMenu.value = false }
            composer.updateRememberedValue(rememberedDismiss)
        }
        @Suppress("UNCHECKED_CAST")
        val onDismissRequest = rememberedDismiss as () -> Unit
        composer.endReplaceGroup()
        // The box's change bits are shifted three places into the next slot of the flags passed to
        // the menu, so a box state of 2 becomes 16 and 4 becomes 32.
        box.ExposedDropdownMenu(
            expanded,
            onDismissRequest,
            null,
            null,
            false,
            null,
            0L,
            0f,
            0f,
            null,
            rememberComposableLambda(
                1731285046, true, PlanDropdownMenuItems(plans, planFilter, planMenu), composer, 54
            ),
            composer,
            48,
            (ExposedDropdownMenuBoxScope.`$stable` shl 3) or 6 or ((dirty shl 3) and 0x70),
            1020
        )

        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
