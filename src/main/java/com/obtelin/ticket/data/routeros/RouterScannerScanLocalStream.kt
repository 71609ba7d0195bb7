/*
 * Local-network scan that reports as it goes: the discovery result first, then the same list grown
 * by each subnet's port scan.
 */
package com.obtelin.ticket.data.routeros

/** Each call of [onUpdate] receives the whole list found so far, one entry per host. */
suspend fun RouterScanner.scanLocalStream(onUpdate: (List<DiscoveredRouter>) -> Unit) {
    val byHost = LinkedHashMap<String, DiscoveredRouter>()
    discover().forEach { byHost[it.host] = it }
    onUpdate(byHost.values.toList())
    for (prefix in subnetPrefixes()) {
        scan(prefix).forEach { if (it.host !in byHost) byHost[it.host] = it }
        onUpdate(byHost.values.toList())
    }
}
