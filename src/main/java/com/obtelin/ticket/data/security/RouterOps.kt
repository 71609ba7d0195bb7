/*
 * Describes a router API addressed by path, where every operation suspends and reports failure
 * through Result; call and list yield rows as string maps, while add, set, remove and run yield
 * Unit.
 */
package com.obtelin.ticket.data.security

interface RouterOps {
    suspend fun call(path: String, params: Map<String, String> = emptyMap()): Result<List<Map<String, String>>>
    suspend fun list(path: String, filters: Map<String, String> = emptyMap()): Result<List<Map<String, String>>>
    suspend fun add(path: String, params: Map<String, String>): Result<Unit>
    suspend fun set(path: String, id: String, params: Map<String, String>): Result<Unit>
    suspend fun remove(path: String, id: String): Result<Unit>
    suspend fun run(path: String, params: Map<String, String> = emptyMap()): Result<Unit>
}
