/*
 * Shows the remove action for one router. A click sets the removing flag at once and then launches
 * removeRouterJob in the given scope. That job clears the flag and the remove target when it
 * finishes.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.domain.model.RouterConfig
import com.obtelin.ticket.domain.model.RouterReachability
import kotlinx.coroutines.launch

/** Bouton « Retirer » : lance le retrait du routeur. */
@Composable
internal fun RemoveRouterButton(
    scope: kotlinx.coroutines.CoroutineScope,
    repo: RouterRepository,
    config: RouterConfig,
    removing: androidx.compose.runtime.MutableState<Boolean>,
    routers: androidx.compose.runtime.MutableState<List<RouterConfig>>,
    reachMap: androidx.compose.runtime.MutableState<Map<String, RouterReachability>>,
    infoMap: androidx.compose.runtime.MutableState<Map<String, LauncherInfo>>,
    removeTarget: androidx.compose.runtime.MutableState<RouterConfig?>
) {
    // Because the flag is set before the launch, the button is disabled on the next recomposition,
    // and repeated taps cannot start a second removal.
    TextButton(
        enabled = !removing.value,
        onClick = {
            removing.value = true
            scope.launch {
                removeRouterJob(repo, config, routers, reachMap, infoMap, removing, removeTarget)
            }
        }
    ) {
        RemoveRouterButtonLabel(removing)
    }
}
