package com.obtelin.ticket.ui.screens

/** Lazy-column per-item function that always yields `null`. */
internal object DefaultItemKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
