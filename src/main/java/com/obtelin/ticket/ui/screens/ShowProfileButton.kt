/*
 * A composable list item that draws a full-width outlined button, labelled as a profile feature
 * still to come. Clicking it sets the shared showProfile state to true.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

private class ShowProfileButton(
    private val showProfile: androidx.compose.runtime.MutableState<Boolean>,
) : @androidx.compose.runtime.Composable (androidx.compose.foundation.lazy.LazyItemScope) -> Unit {
    @androidx.compose.runtime.Composable
    override fun invoke(
        itemScope: androidx.compose.foundation.lazy.LazyItemScope,
    ) {
        OutlinedButton(
            onClick = remember {
                {
                    setShowProfile(showProfile, true)
                }
            },
            modifier = Modifier.fillMaxWidth(),
        ) {
            androidx.compose.material3.Text("Профиль — скоро")
        }
    }
}
