/*
 * Outcome of one named URL probe, with optional elapsed ms and an error text.
 */
package com.obtelin.ticket.data.boost

data class Probe(val name: String, val url: String, val ok: Boolean, val ms: Long?, val error: String)
