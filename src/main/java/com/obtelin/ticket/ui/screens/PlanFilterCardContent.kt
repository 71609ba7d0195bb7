/*
 * Fills the filter card with an optional plan dropdown followed by a full-width search field. The
 * dropdown appears only when plans is non-empty. Its open state lives in planMenu, and the choice
 * is handled by PlanDropdownBoxContent through planFilter. The search field shows query and writes
 * every edit back to it, so anything reading query sees the text as typed.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier

import kotlin.jvm.functions.Function3

/**
 * Contenu de la carte de filtre : menu des plans (si disponibles) puis recherche.
 */
internal class PlanFilterCardContent(
    private val plans: List<String>,
    private val planMenu: MutableState<Boolean>,
    private val planFilter: MutableState<String?>,
    private val query: MutableState<String>,
) : Function3<ColumnScope, Composer, Int, Unit> {

    override fun invoke(card: ColumnScope, composer: Composer, i: Int) {
        if ((i and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }

        if (isTraceInProgress()) {
            traceEventStart(-105207481, i, -1, "com.obtelin.ticket.ui.screens.VoucherPrintScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (VoucherPrintScreen.kt:284)")
        }

        // The replace group wraps the conditional so that later slot positions stay aligned
        // whether or not the dropdown is emitted. With an empty plans list the group is empty and
        // the search field follows directly.
        composer.startReplaceGroup(1974827608)
        if (plans.isNotEmpty()) {
            val expanded = planMenu.value
            composer.startReplaceGroup(5004770)
            var rememberedExpand = composer.rememberedValue()
            // Composer.Empty means no callback is stored yet. On the first pass a setter for
            // planMenu is created and cached, and later passes reuse the same instance, so
            // ExposedDropdownMenuBox always receives the same callback identity.
            if (rememberedExpand == Composer.Empty) {
                rememberedExpand = { open: Boolean -> planMenu.value = open }
                composer.updateRememberedValue(rememberedExpand)
            }
            @Suppress("UNCHECKED_CAST")
            val onExpandedChange = rememberedExpand as (Boolean) -> Unit
            composer.endReplaceGroup()
            // Opening and closing go through planMenu: the box reports the wanted state to
            // onExpandedChange, which stores it, and the next recomposition reads it back as
            // expanded.
            ExposedDropdownMenuBox(
                expanded,
                onExpandedChange,
                null,
                rememberComposableLambda(
                    -1454060168, true, PlanDropdownBoxContent(planFilter, planMenu, plans), composer, 54
                ),
                composer,
                3120,
                4
            )
        }
        composer.endReplaceGroup()

        val text = query.value
        val modifier = Modifier.fillMaxWidth()
        val shape = MaterialTheme.shapes.medium
        composer.startReplaceGroup(5004770)
        var rememberedQuery = composer.rememberedValue()
        // Same caching scheme as the menu callback: one lambda, created on the first pass only,
        // copies each edit into query.
        if (rememberedQuery == Composer.Empty) {
            rememberedQuery = { it: String -> query.value = it }
            composer.updateRememberedValue(rememberedQuery)
        }
        @Suppress("UNCHECKED_CAST")
        val onQueryChange = rememberedQuery as (String) -> Unit
        composer.endReplaceGroup()
        OutlinedTextField(
            text,
            onQueryChange,
            modifier,
            false,
            false,
            null,
            `ComposableSingletons$VoucherPrintScreenKt`.`lambda$1453121761`,
            null,
            null,
            null,
            null,
            null,
            null,
            false,
            null,
            null,
            null,
            true,
            0,
            0,
            null,
            shape,
            null,
            composer,
            1573296,
            12582912,
            0,
            6160312
        )

        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
