/*
 * Exposes listTable as a suspending extension, passing path and filters through unchanged.
 */
package com.obtelin.ticket.data.routeros

internal suspend fun MikrotikClient.listTableResult(path: String, filters: Map<String, String>): Result<List<Map<String, String>>> =
    listTable(path, filters)
