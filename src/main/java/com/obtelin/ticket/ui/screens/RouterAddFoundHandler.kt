package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.routeros.DiscoveredRouter
import com.obtelin.ticket.domain.model.RouterConfig

/** Lambda d'ajout d'un appareil trouvé. */
internal fun addFoundHandler(
    session: com.obtelin.ticket.data.cloud.CloudSession,
    onAddRouter: () -> Unit,
    routers: MutableState<List<RouterConfig>>,
    limitMsg: MutableState<Boolean>
): (DiscoveredRouter) -> Unit = { router -> addFound(session, onAddRouter, routers, limitMsg, router) }
