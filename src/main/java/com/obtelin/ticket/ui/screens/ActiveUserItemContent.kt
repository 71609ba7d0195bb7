/*
 * Draws one active-user row of a lazy list by casting the item at the index to HotspotActiveUser
 * and rendering it in a JpCard through ActiveUserCardContent. The coroutine scope, repository and
 * every MutableState holder are passed on unchanged. Every row therefore reads and writes the same
 * tab, loading, error, history, active, accounts and updatedAt state and the same loadJob slot.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.db.SessionObservation
import com.obtelin.ticket.domain.model.HotspotActiveUser
import com.obtelin.ticket.domain.model.HotspotUserInfo
import com.obtelin.ticket.ui.components.JpCard
import kotlinx.coroutines.CoroutineScope

internal class ActiveUserItemContent(
    private val items: List<Any?>,
    private val coroutineScope: CoroutineScope,
    private val repository: RouterRepository,
    private val loadJob: MutableState<kotlinx.coroutines.Job?>,
    private val tab: MutableState<Int>,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val history: MutableState<List<SessionObservation>>,
    private val active: MutableState<List<HotspotActiveUser>>,
    private val accounts: MutableState<List<HotspotUserInfo>>,
    private val updatedAt: MutableState<String>
) : @Composable (LazyItemScope, Int) -> Unit {
    @androidx.compose.runtime.Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // items must hold only HotspotActiveUser values; any other element makes this cast throw.
        val user = items[index].let { raw ->
            raw as HotspotActiveUser
        }
        JpCard(
            content = {
                ActiveUserCardContent(
                    user,
                    coroutineScope,
                    repository,
                    loadJob,
                    tab,
                    loading,
                    error,
                    history,
                    active,
                    accounts,
                    updatedAt
                )
            }
        )
    }
}
