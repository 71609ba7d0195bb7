package com.obtelin.ticket.ui.components

import java.net.URLEncoder

/** Encodes s for use in a URL query (UTF-8, spaces as '+'). */
fun urlEncode(s: String): String = URLEncoder.encode(s, "UTF-8")
