/*
 * Shows the User Manager loading card as a lazy list item; reading loading.value makes the card
 * recompose when the flag changes.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.obtelin.ticket.ui.components.JpLoadingCard
import com.obtelin.ticket.ui.i18n.Strings

internal class UserManagerLoadingItem(
    private val loading: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        JpLoadingCard(loading.value, message = Strings.tr("Lecture du User Manager…", "Reading User Manager…"))
    }
}
