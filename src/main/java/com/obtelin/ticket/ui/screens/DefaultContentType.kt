/*
 * Stateless singleton, so one shared instance serves every list; item contents never matter.
 */
package com.obtelin.ticket.ui.screens

/** Lazy-column content type reporter that never classifies: every item gets `null`. */
internal object DefaultContentType : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
