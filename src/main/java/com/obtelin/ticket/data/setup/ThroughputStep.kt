/*
 * Passes throughput tuning to RouterAutoSetup.optimizeThroughput, giving it wanOut's current
 * element, and returns that function's summary unchanged.
 */
package com.obtelin.ticket.data.setup

import com.obtelin.ticket.data.routeros.MikrotikClient
import kotlin.jvm.internal.Ref

internal suspend fun throughputStep(
    client: MikrotikClient,
    audit: RouterAutoSetup.Audit,
    options: RouterAutoSetup.Options,
    wan: String,
    wanOut: Ref.ObjectRef<String>,
): String? = RouterAutoSetup.optimizeThroughput(client, audit, options, wan, wanOut.element)
