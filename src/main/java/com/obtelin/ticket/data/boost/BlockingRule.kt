package com.obtelin.ticket.data.boost

/** A blocking rule found at [path] under [id]; [managed] flags rules managed by the app. */
data class BlockingRule(val path: String, val id: String, val summary: String, val managed: Boolean)
