/*
 * Connection test used by the router setup form: true when the router's API port answers.
 */
package com.obtelin.ticket.data.routeros

import com.obtelin.ticket.platform.probePort

/** The TLS flag does not change the check: only the TCP port is probed. */
suspend fun RouterScanner.probe(host: String, port: Int, useTls: Boolean): Boolean = probePort(host, port, 1_500)
