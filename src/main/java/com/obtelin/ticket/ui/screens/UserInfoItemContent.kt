/*
 * Draws one user-info row of a lazy list by casting the item at the index to HotspotUserInfo and
 * showing it through UserCardContent inside a clickable JpCard. A tap on the card hands that
 * user to onOpenClient. Like the active-user rows, it forwards the shared coroutine scope,
 * repository and MutableState holders untouched. All rows and their card content therefore work on
 * one common set of state.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.db.SessionObservation
import com.obtelin.ticket.domain.model.HotspotActiveUser
import com.obtelin.ticket.domain.model.HotspotUserInfo
import com.obtelin.ticket.ui.components.JpCard
import kotlinx.coroutines.CoroutineScope

internal class UserInfoItemContent(
    private val items: List<Any?>,
    private val onOpenClient: (HotspotUserInfo) -> Unit,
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
        val user = items[index].let { raw ->
            raw as HotspotUserInfo
        }
        JpCard(
            modifier = Modifier.clickable(
                onClick = remember(onOpenClient, user) {
                    { onOpenClient(user) }
                }
            ),
            content = {
                UserCardContent(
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
