/*
 * Adapts a per-router content-type function into an index-based lookup over items, and the result
 * may be null.
 */
package com.obtelin.ticket.ui.screens

import com.obtelin.ticket.domain.model.RouterConfig

internal fun FleetItemContentType(contentType: (RouterConfig) -> Any?, items: List<RouterConfig>): (Int) -> Any? =
    { index: Int -> contentType(items[index]) }
