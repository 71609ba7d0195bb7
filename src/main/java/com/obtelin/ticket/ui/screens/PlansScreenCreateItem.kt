/*
 * Shows the new-plan button, which is enabled only while the router is reported online. When the
 * router is offline, a small muted read-only hint appears below the button.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.obtelin.ticket.ui.components.JpPrimaryButton
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.navigation.LocalRouterOnline
import com.obtelin.ticket.ui.theme.ObteLinColors
import com.obtelin.ticket.ui.theme.ObteLinSpacing

internal class PlansScreenCreateItem(private val onCreate: () -> Unit) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope) {
        // The online flag comes from a composition local, so this item recomposes whenever the
        // provided value changes.
        val routerOnline = LocalRouterOnline.current
        JpPrimaryButton(
            Strings.newPlan,
            onCreate,
            enabled = routerOnline
        )
        // The hint appears exactly when the button is disabled, and its top padding separates it
        // from the button.
        if (!routerOnline) {
            Text(
                text = Strings.readOnlyHint,
                modifier = Modifier.padding(top = ObteLinSpacing.xs),
                color = ObteLinColors.textMuted,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
