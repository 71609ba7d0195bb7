package com.obtelin.ticket.data.routeros

import com.obtelin.ticket.domain.model.HotspotServer
import com.obtelin.ticket.domain.model.PingStats
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// Hotspot server listing and the ping and ping statistics calls, which
// query the RouterOS REST API and map its rows to domain results.
class RouterOsClient : MikrotikClient {

    private var client: HttpClient? = null

    /**
     * Any exception thrown inside this block becomes a failed Result, so a failed server fetch
     * fails the whole call; only a failed profile fetch is tolerated.
     */
    override suspend fun listHotspotServers(): Result<List<HotspotServer>> = runCatching {
        val servers = getRows("/rest/ip/hotspot")
        // Profiles are optional; if they cannot be loaded the servers are mapped without them.
        val profiles = try {
            getRows("/rest/ip/hotspot/profile")
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that a cancelled coroutine is not quietly turned into an
            // empty profile list.
            throw e
        } catch (e: Exception) {
            emptyList()
        }
        mapHotspotServers(servers, profiles)
    }

    /**
     * Turn RouterOS `/ping` results into a received count. RouterOS may return either one
     * object or an array. Rows with a non-blank `time` field count as replies; the highest
     * `received` value is the fallback.
     */
    override suspend fun ping(address: String, count: Int): Result<Int> = runCatching {
        val httpClient = requireClient()
        val response = httpClient.post("/rest/ping") {
            contentType(ContentType.Application.Json)
            setBody(buildJsonObject {
                put("address", address)
                // The count goes in the JSON body as a string, so a count of 4 is sent as "4".
                put("count", count.toString())
            })
        }
        val body = response.body<JsonElement>()
        // A body that is neither an array nor an object, such as a JSON null, gives no rows, and
        // the result is then 0.
        val rows = when (body) {
            is JsonArray -> body.map { it.asRow() }
            is JsonObject -> listOf(body.asRow())
            else -> emptyList()
        }
        // Example: with three rows, two of which have a time, the result is 2 and any `received`
        // values are ignored.
        val timedReplies = rows.count { !it["time"].isNullOrBlank() }
        // With no timed rows, `received` values of "0" and "3" give 3. Values that are missing or
        // not numbers are skipped, and if none are left the result is 0.
        if (timedReplies > 0) timedReplies else rows.mapNotNull { it["received"]?.toIntOrNull() }.maxOrNull() ?: 0
    }

    /**
     * Like [ping] but parses the returned rows into [PingStats].
     */
    override suspend fun pingStats(address: String, count: Int): Result<PingStats> = runCatching {
        // This builds the same request as ping, so any change to the body or path should be made
        // in both places.
        val httpClient = requireClient()
        val response = httpClient.post("/rest/ping") {
            contentType(ContentType.Application.Json)
            setBody(buildJsonObject {
                put("address", address)
                put("count", count.toString())
            })
        }
        val body = response.body<JsonElement>()
        val rows = when (body) {
            is JsonArray -> body.map { it.asRow() }
            is JsonObject -> listOf(body.asRow())
            else -> emptyList()
        }
        // The address and count that were asked for are passed along with the rows, which may be
        // empty.
        parsePingRows(address, count, rows)
    }

}
