/*
 * Adapts a per-router key function into an index-based key over items.
 */
package com.obtelin.ticket.ui.screens

import com.obtelin.ticket.domain.model.RouterConfig

internal fun FleetItemKey(key: (RouterConfig) -> Any, items: List<RouterConfig>): (Int) -> Any =
    { index: Int -> key(items[index]) }
