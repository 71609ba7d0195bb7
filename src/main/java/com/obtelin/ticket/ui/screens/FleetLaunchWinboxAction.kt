/*
 * Builds a handler that launches Winbox at the router's service host and its effective Winbox
 * port.
 */
package com.obtelin.ticket.ui.screens

import com.obtelin.ticket.domain.model.RouterConfig
import com.obtelin.ticket.platform.ShareHelper

internal fun FleetLaunchWinboxAction(share: ShareHelper, r: RouterConfig): () -> Unit =
    { share.launchWinbox(r.serviceHost(), r.winboxPortEff()) }
