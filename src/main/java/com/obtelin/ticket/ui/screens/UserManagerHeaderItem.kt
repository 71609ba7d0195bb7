/*
 * Renders the User Manager screen header as a lazy-list item: a title, a subtitle and one action
 * button. The class holds the screen's shared state objects so the button can pass all of them to
 * reload inside a coroutine launched on the given scope.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.obtelin.ticket.data.usermanager.UserManagerService
import com.obtelin.ticket.ui.components.JpScreenHeader
import com.obtelin.ticket.ui.i18n.Strings

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * All states are owned by the caller. This class reads only loading and forwards the rest
 * unchanged to reload.
 */
internal class UserManagerHeaderItem(
    private val scope: CoroutineScope,
    private val service: UserManagerService,
    private val loading: MutableState<Boolean>,
    private val status: MutableState<UserManagerService.Status?>,
    private val users: MutableState<List<Map<String, String>>>,
    private val profiles: MutableState<List<Map<String, String>>>,
    private val sessions: MutableState<List<Map<String, String>>>,
    private val limits: MutableState<List<Map<String, String>>>,
    private val profLimits: MutableState<List<Map<String, String>>>,
    private val userProfiles: MutableState<List<Map<String, String>>>
) {
    /**
     * Declared as a LazyItemScope extension, so an instance can be invoked from within a lazy list
     * item.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        // The button is disabled while loading.value is true, which blocks repeated presses from
        // launching overlapping reloads.
        JpScreenHeader(
            title = Strings.userManager,
            subtitle =
                Strings.tr(
                    "Comptes RADIUS, profils, limitations et sessions.",
                    "RADIUS accounts, profiles, limits and sessions."
                ),
            actions = { TextButton(enabled = !loading.value, onClick = { scope.launch { reload(service, loading, status, users, profiles, sessions, limits, profLimits, userProfiles) } }) { Text(buttonLabel) } })
    }
}
