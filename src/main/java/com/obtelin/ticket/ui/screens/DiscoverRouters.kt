/*
 * Runs one router scan with the fixed argument 3500 and suspends until the discovered list
 * returns.
 */
package com.obtelin.ticket.ui.screens

import com.obtelin.ticket.data.routeros.DiscoveredRouter
import com.obtelin.ticket.data.routeros.RouterScanner

internal suspend fun discoverRouters(scanner: RouterScanner): List<DiscoveredRouter> = scanner.discover(3500)
