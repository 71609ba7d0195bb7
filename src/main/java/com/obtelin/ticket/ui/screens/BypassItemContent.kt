/*
 * Renders one row of the bypass list from the entry map at the given index, with a label from its
 * comment, a detail line from its addresses and a BypassItemAction as the trailing action. The
 * coroutine scope, service and four state holders pass straight through to that action.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.hotspot.BypassService
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinColors
import kotlinx.coroutines.CoroutineScope

/** Row content for one bypass entry in the lazy list of the bypass screen. */
internal class BypassItemContent(
    private val items: List<Map<String, String?>>,
    private val coroutineScope: CoroutineScope,
    private val svc: BypassService,
    private val busy: MutableState<String?>,
    private val message: MutableState<Pair<Boolean, String>?>,
    private val loading: MutableState<Boolean>,
    private val status: MutableState<BypassService.Status?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
                            val h = items[index]
                            // Strips the jpc-bypass prefix, and if nothing is left the localized
                            // freed-router label is used.
                            val d = h["comment"]?.removePrefix("jpc-bypass")?.trim().orEmpty()
                                .ifBlank { Strings.tr("Routeur libéré", "Freed router") }
                            // Missing or blank MAC and address values are skipped, so a single
                            // value shows without a separator.
                            val detail = listOf(h["mac-address"], h["address"]).filterNotNull()
                                .filter { it.isNotBlank() }.joinToString(" · ")
                            DeviceRow(d, detail, ObteLinColors.success) {
                                BypassItemAction(coroutineScope, svc, h, busy, message, loading, status)
                            }
                        }
}
