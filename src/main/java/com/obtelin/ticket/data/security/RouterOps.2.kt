/*
 * The RouterRepository side of RouterOps (the rest stands in RouterOps.kt): kept apart until
 * RouterRepository exists.
 */
package com.obtelin.ticket.data.security

import com.obtelin.ticket.data.repository.RouterRepository

fun RouterRepository.routerOps(): RouterOps = object : RouterOps {
    override suspend fun list(path: String, filters: Map<String, String>) = listTable(path, filters)
    override suspend fun add(path: String, params: Map<String, String>) = addRow(path, params)
    override suspend fun set(path: String, id: String, params: Map<String, String>) = setRow(path, id, params)
    override suspend fun remove(path: String, id: String) = removeRow(path, id)
    override suspend fun run(path: String, params: Map<String, String>) = runCommand(path, params)
    // Same mapping for the repository, except that `call` goes to `callRaw`.
    override suspend fun call(path: String, params: Map<String, String>) = callRaw(path, params)
}

/** Function form of [RouterRepository.routerOps], as the screens call it. */
@JvmName("routerOpsOf") fun routerOps(repo: RouterRepository): RouterOps = repo.routerOps()
