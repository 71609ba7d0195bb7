/*
 * Draws the IP bindings header as a lazy list item, with a refresh button at its trailing end. The
 * class holds the screen's shared state holders and passes them all to reload, which fills them.
 * The button reads loading and stays disabled while a reload runs, so repeated clicks cannot start
 * overlapping reloads.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.ui.components.JpScreenHeader
import com.obtelin.ticket.ui.i18n.Strings

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The screen owns every MutableState here; this item only reads loading and forwards the rest
 * unchanged to reload.
 */
private class IpBindingsItemContent(
    private val scope: CoroutineScope,
    private val repo: RouterRepository,
    private val loading: MutableState<Boolean>,
    private val rows: MutableState<List<Map<String, String>>>,
    private val message: MutableState<Pair<Boolean, String>?>,
    private val seen: MutableState<List<SeenDevice>>,
    private val servers: MutableState<List<String>>,
) : @Composable (LazyItemScope) -> Unit {

    /**
     * The click handler is remembered on scope and repo, so the same lambda is kept across
     * recompositions until one of them changes.
     */
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        JpScreenHeader(
            kicker = Strings.tr("Liaisons IP · Bypass MAC", "IP bindings · MAC bypass"),
            title = Strings.tr(
                "Accès libre, blocage et adresses fixes, appareil par appareil.",
                "Free access, blocking and fixed addresses."
            ),
            trailing = {
                // Refresh button, disabled while a reload is running
                TextButton(
                    onClick = remember(scope, repo) {
                        { scope.launch { reload(repo, loading, rows, message, seen, servers) } }
                    },
                    enabled = !loading.value,
                ) { Text(Strings.tr("Actualiser", "Refresh")) }
            },
        )
    }
}
