/*
 * Talks to the RouterOS REST API. Each table or command call puts "/rest" in front of the given
 * path, and any thrown error becomes a failed Result through runCatching. The injected factory
 * turns a RouterConfig into a Ktor HttpClient and defaults to defaultHttpClient, which sets the
 * base URL, JSON handling and preemptive basic auth. formatDuration turns a minute count into
 * compact day, hour and minute text.
 */
package com.obtelin.ticket.data.routeros

import com.obtelin.ticket.domain.model.RouterConfig
import com.obtelin.ticket.domain.model.RouterProtocol
import io.ktor.client.HttpClient
import io.ktor.client.plugins.auth.Auth
import io.ktor.client.plugins.auth.providers.BasicAuthCredentials
import io.ktor.client.plugins.auth.providers.basic
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Client for the RouterOS REST API: row and command operations, plus the
 * HTTP client factory and a duration formatter.
 */
class RouterOsClient(
    private val clientFactory: (RouterConfig) -> HttpClient = { defaultHttpClient(it) },
) : MikrotikClient {

    private var router: RouterConfig? = null

    // All rows are fetched, then filtered here by exact string equality on every filter entry. An
    // empty filter map keeps every row, and a row missing a filtered key reads as null, so it
    // never matches.
    override suspend fun listTable(path: String, filters: Map<String, String>): Result<List<Map<String, String>>> = runCatching {
        getRows("/rest$path").filter { row ->
            filters.all { (key, expected) -> row[key] == expected }
        }
    }

    // Every param is sent as a JSON string value, so numeric or boolean fields travel as text.
    override suspend fun addRow(path: String, params: Map<String, String>): Result<Unit> = runCatching {
        putAdd("/rest$path", buildJsonObject {
            params.forEach { (key, value) -> put(key, value) }
        })
    }

    override suspend fun setRow(path: String, id: String, params: Map<String, String>): Result<Unit> = runCatching {
        patchSet("/rest$path", id, buildJsonObject {
            params.forEach { (key, value) -> put(key, value) }
        })
    }

    override suspend fun removeRow(path: String, id: String): Result<Unit> = runCatching {
        deleteId("/rest$path", id)
    }

    override suspend fun runCommand(path: String, params: Map<String, String>): Result<Unit> = runCatching {
        val client = requireClient()
        val response = client.post("/rest$path") {
            contentType(ContentType.Application.Json)
            setBody(buildJsonObject {
                params.forEach { (key, value) -> put(key, value) }
            })
        }
        // The client is built with expectSuccess = false, so Ktor does not throw on error
        // statuses. This check turns any non-2xx status into an IllegalStateException carrying the
        // path, status and response body, and runCatching returns it as a failed Result.
        check(response.status.isSuccess()) {
            "$path: ${response.status} ${response.bodyAsText()}"
        }
    }

    // Detached runs share runCommand's POST, so the Result reflects the router's response just as
    // it does there.
    override suspend fun runDetached(path: String, params: Map<String, String>): Result<Unit> = runCommand(path, params)

    companion object {
        fun defaultHttpClient(router: RouterConfig): HttpClient {
            val scheme = if (router.useTls) "https" else "http"
            val host = router.apiHost()
            // API ports (0, 8728, 8729) are replaced by the WebFig port used by the REST API
            val port = when {
                // Port 0 counts as unset. For example, 8729 is replaced by the port portForHost
                // gives for WEBFIG on this host, while a port like 8443 is kept unchanged.
                router.port == 0 || router.port == 8728 || router.port == 8729 ->
                    router.portForHost(host, RouterProtocol.WEBFIG)
                else -> router.port
            }
            return HttpClient {
                expectSuccess = false
                install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true; isLenient = true }) }
                install(Logging) { level = io.ktor.client.plugins.logging.LogLevel.INFO }
                install(Auth) {
                    basic {
                        credentials {
                            BasicAuthCredentials(router.username, router.password)
                        }
                        // The Authorization header goes out on the first request rather than after
                        // a 401 challenge.
                        sendWithoutRequest { true }
                    }
                }
                defaultRequest {
                    // Relative request paths such as "/rest/ip/address" resolve against this
                    // scheme, host and port.
                    url("$scheme://$host:$port")
                    header(HttpHeaders.Accept, ContentType.Application.Json)
                }
            }
        }

        // Worked examples: 1500 gives hours 25, rem 0, days 1 and restHours 1, so "1d1h". 90 gives
        // "1h30m", and 0 gives "0m".
        fun formatDuration(minutes: Long): String {
            val totalMinutes = minutes
            val hours = totalMinutes / 60
            val rem = totalMinutes % 60
            val days = hours / 24
            val restHours = hours % 24
            val parts = mutableListOf<String>()
            if (days > 0) parts += "${days}d"
            if (restHours > 0) parts += "${restHours}h"
            // Minutes are added when nonzero or when nothing else was added, so the result is
            // never empty.
            if (rem > 0 || parts.isEmpty()) parts += "${rem}m"
            return parts.joinToString("")
        }
    }
}
