/*
 * Renders the expired-vouchers screen header as one lazy-list row, with a scan button in its
 * trailing slot. The button launches scanExpiredVouchers in the injected coroutine scope and
 * passes it the shared scanning flag, active id, journal and entries holders. Reading
 * scanning.value here ties the button's enabled state to that same flag.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.obtelin.ticket.data.expiry.ExpiryGuardService
import com.obtelin.ticket.data.expiry.ExpiryJournal
import com.obtelin.ticket.ui.components.JpScreenHeader
import com.obtelin.ticket.ui.i18n.Strings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Titre de l'écran + bouton d'analyse, désactivé tant que [scanning] = true. */
internal class ExpiredVouchersHeaderItem(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val guard: ExpiryGuardService,
    private val entries: MutableState<List<ExpiryJournal.Entry>>,
    private val activeId: State<String?>,
    private val journal: ExpiryJournal,
    private val scanning: MutableState<Boolean>,
) {
    /**
     * Called with the LazyItemScope of an item block, so the whole header occupies a single row of
     * the list.
     */
    @Composable
    operator fun invoke(item: LazyItemScope) = with(item) {
        JpScreenHeader(
            title = Strings.tr("Jetons expirés", "Expired vouchers"),
            subtitle = Strings.tr(
                "Ce qui a expiré, ce qui a été effacé, ce qui expire bientôt.",
                "What expired, what was erased, what expires soon.",
            ),
            trailing = {
                TextButton(
                    enabled = !scanning.value,
                    onClick = {
                        scope.launch {
                            // Launched in the caller-supplied scope because onClick is not a
                            // suspend context. Whatever the call writes into scanning or entries
                            // recomposes every composable that reads those holders.
                            scanExpiredVouchers(guard, scanning, activeId, journal, entries)
                        }
                    },
                ) {
                    Text(Strings.tr("Analyser", "Scan"))
                }
            },
        )
    }
}
