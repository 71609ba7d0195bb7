/*
 * Builds RouterOS API word lists for table operations and returns the replies wrapped in Result.
 * Each public method opens a session, sends one sentence through talk and lets runCatching capture
 * failures. bulk sends `=numbers=` commands in chunks and retries each id alone when the router
 * traps a chunk.
 */
package com.obtelin.ticket.data.routeros

import kotlin.coroutines.cancellation.CancellationException

/** Low-level RouterOS API client. */
class RouterOsApiClient : MikrotikClient {
    private companion object {
        /**
         * Largest number of ids joined into one `=numbers=` word.
         */
        private const val BULK_CHUNK = 50
    }

    /**
     * Any failure from session or talk becomes a failed Result instead of being thrown.
     */
    override suspend fun removeRow(
        path: String,
        id: String,
    ): Result<Unit> = runCatching { session { s -> s.talk(listOf("$path/remove", "=.id=$id")); Unit } }

    override suspend fun runCommand(
        path: String,
        params: Map<String, String>,
    ): Result<Unit> = runCatching { session { s -> s.talk(listOf(path) + params.map { "=${it.key}=${it.value}" }); Unit } }

    /**
     * Unlike runCommand, this returns the reply rows that talk produces.
     */
    override suspend fun call(
        path: String,
        params: Map<String, String>,
    ): Result<List<Map<String, String>>> =
        runCatching { session { s -> s.talk(listOf(path) + params.map { "=${it.key}=${it.value}" }) } }

    override suspend fun listTableFields(
        path: String,
        filters: Map<String, String>,
        fields: List<String>,
    ): Result<List<Map<String, String>>> =
        runCatching {
            session { s ->
                val words = mutableListOf("$path/print")
                if (fields.isNotEmpty()) {
                    // `.id` is always put first and duplicates are dropped, so fields [name, .id,
                    // name] give `.proplist=.id,name`.
                    val proplist = (listOf(".id") + fields).distinct().joinToString(",")
                    words.add("=.proplist=$proplist")
                }
                // Each filter becomes a `?key=value` query word, added in the map's iteration
                // order.
                for ((k, v) in filters) words.add("?$k=$v")
                s.talk(words)
            }
        }

    /**
     * Applies [verb] to the ids in chunks via `=numbers=`; when a chunk traps, retries its ids
     * one by one. Returns the number of rows touched.
     */
    private suspend fun bulk(
        path: String,
        verb: String,
        ids: List<String>,
        params: Map<String, String>,
    ): Int {
        var touched = 0
        // Blank ids are dropped and duplicates removed before chunking. So 120 distinct ids go out
        // as chunks of 50, 50 and 20, and an empty list sends nothing and returns 0.
        for (chunk in ids.filter { it.isNotBlank() }.distinct().chunked(BULK_CHUNK)) {
            val chunked =
                runCatching {
                    session { s ->
                        s.talk(
                            listOf("$path/$verb", "=numbers=${chunk.joinToString(",")}") +
                                params.map { "=${it.key}=${it.value}" },
                        )
                    }
                }
            if (chunked.isSuccess) {
                // A successful chunk counts every id in it as touched.
                touched += chunk.size
                continue
            }
            val error = chunked.exceptionOrNull()
            // Only a router trap falls back to single rows; anything else propagates.
            if (error is CancellationException) throw error
            if (error !is RouterOsTrapException) throw error!!
            // Each id is retried with `=.id=`, so one bad id only loses itself.
            for (id in chunk) {
                val single =
                    runCatching {
                        session { s ->
                            s.talk(listOf("$path/$verb", "=.id=$id") + params.map { "=${it.key}=${it.value}" })
                        }
                    }
                if (single.isSuccess) {
                    touched++
                } else {
                    val e = single.exceptionOrNull()
                    // Any other per-id failure is skipped without counting, so the total can be
                    // below the number of distinct ids.
                    if (e is CancellationException) throw e
                }
            }
        }
        return touched
    }

}
