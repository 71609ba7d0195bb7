/*
 * Renders the row's apply control: a small spinner while the shared busy flag is set, otherwise an
 * Apply button that starts the site-speed action with the screen's shared states. The states are
 * held by reference, so changes the action makes to busy, rules, hits, plans, accounts and msg
 * show here on the next recomposition.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.obtelin.ticket.data.filter.SiteFilter
import com.obtelin.ticket.data.repository.RouterRepository

import kotlinx.coroutines.CoroutineScope

class SiteSpeedRowLambda(
    private val scope: CoroutineScope,
    private val repo: RouterRepository,
    private val busy: MutableState<Boolean>,
    private val rules: MutableState<List<SiteFilter.Rule>>,
    private val hits: MutableState<List<SiteFilter.Hits>>,
    private val plans: MutableState<List<String>>,
    private val accounts: MutableState<List<String>>,
    private val msg: MutableState<Pair<String, Boolean>?>,
) {

    @Composable
    operator fun RowScope.invoke() {
        if (busy.value) {
            CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
        } else {
            // The click lambda is remembered and rebuilt only when scope or repo change.
            // siteSpeedReload is called anew on each click, not during composition.
            TextButton(
                onClick = remember(scope, repo) {
                    { act(scope, busy, msg, repo, rules, hits, plans, accounts,
                        siteSpeedReload(repo, rules, hits, plans, accounts)) }
                },
            ) { Text("Apply", maxLines = 1, softWrap = false) }
        }
    }
}
