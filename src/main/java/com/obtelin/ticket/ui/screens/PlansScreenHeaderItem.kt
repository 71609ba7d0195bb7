/*
 * Renders the header row of the plans list, with a count subtitle and a refresh button. The button
 * passes the coroutine scope, both repositories and the plans, expiryProfiles and clockWrong
 * states to refresh. Because the header holds the same MutableState instances as the
 * rest of the screen, anything refresh writes into them is seen on both sides.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.repository.PlanRepository
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.domain.model.InternetPlan
import com.obtelin.ticket.ui.components.JpScreenHeader
import com.obtelin.ticket.ui.i18n.Strings
import kotlinx.coroutines.CoroutineScope

internal class PlansScreenHeaderItem(private val plans: MutableState<List<InternetPlan>>, private val scope: CoroutineScope, private val routerRepo: RouterRepository, private val repo: PlanRepository, private val expiryProfiles: MutableState<Set<String>>, private val clockWrong: MutableState<Boolean>) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope) {
        // plans.value is read during composition, so the header recomposes whenever the list is
        // replaced. For example, three plans give a subtitle of "3 " followed by Strings.plans.
        JpScreenHeader(
            title = Strings.plans,
            subtitle = "${plans.value.size} ${Strings.plans}",
            trailing = {
                IconButton(
                    onClick = {
                        refresh(
                            scope,
                            routerRepo,
                            repo,
                            plans,
                            expiryProfiles,
                            clockWrong
                        )
                    }
                ) {
                    Icon(Icons.Default.Refresh, contentDescription = null)
                }
            }
        )
    }
}
