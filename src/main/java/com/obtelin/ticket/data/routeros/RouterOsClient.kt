/*
 * Wraps the RouterOS REST API over a single Ktor HttpClient that is built per router and held in
 * mutable state. connect() must run before any request helper; the helpers reach the client
 * through requireClient(), which fails otherwise. Read helpers turn JSON responses into lists of
 * string maps, and write helpers send JSON bodies and turn non-success statuses into exceptions. A
 * companion factory builds the default client with basic auth, lenient JSON and the router's base
 * URL.
 */
package com.obtelin.ticket.data.routeros

import com.obtelin.ticket.domain.model.RouterConfig
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.android.Android
import io.ktor.client.plugins.auth.Auth
import io.ktor.client.plugins.auth.providers.BasicAuthCredentials
import io.ktor.client.plugins.auth.providers.basic
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

// Client for the RouterOS REST API: connection handling and HTTP request helpers.
class RouterOsClient(
    private val httpClientFactory: (RouterConfig) -> HttpClient = defaultHttpClientFactory(),
) : MikrotikClient {

    /**
     * router and client are set and cleared together by connect() and disconnect().
     */
    private var router: RouterConfig? = null
    private var client: HttpClient? = null

    override fun connect(router: RouterConfig) {
        // Keeps the open client when the new config targets the same connection as the current
        // one, so repeated connect() calls do not rebuild it.
        if (this.router?.sameConnectionTarget(router) == true && client != null) return
        // The previous client is closed before it is replaced.
        client?.close()
        this.router = router
        client = httpClientFactory(router)
    }

    override fun disconnect() {
        client?.close()
        client = null
        this.router = null
    }

    /**
     * Throws IllegalStateException when connect() has not run or disconnect() has cleared the
     * client.
     */
    private fun requireClient(): HttpClient = checkNotNull(client) { "Router not connected. Call connect() first." }

    /**
     * Primitive values keep their text content, while JSON null, nested objects and arrays become
     * empty strings; a non-object element yields an empty map.
     */
    private fun JsonElement.asRow(): Map<String, String> = when (this) {
        is JsonObject -> mapValues { (_, value) -> (value as? JsonPrimitive)?.contentOrNull.orEmpty() }
        else -> emptyMap()
    }

    private suspend fun getRows(path: String): List<Map<String, String>> {
        val response = requireClient().get(path)
        val element = response.body<JsonElement>()
        // A JSON array gives one row per element, a single object gives a one-row list, and any
        // other element gives an empty list.
        return when (element) {
            is JsonArray -> element.map { it.asRow() }
            is JsonObject -> listOf(element.asRow())
            else -> emptyList()
        }
    }

    private suspend fun putAdd(path: String, payload: JsonObject?) {
        val response =
            requireClient().put(path) {
                contentType(ContentType.Application.Json)
                setBody(payload)
            }
        // The client does not throw on error statuses, so the status is checked here and the
        // response text goes into the message.
        if (!response.status.isSuccess()) {
            throw IllegalStateException("$path add: ${response.status} ${response.bodyAsText()}")
        }
    }

    private suspend fun patchSet(
        path: String,
        id: String,
        payload: JsonObject?,
    ) {
        val response =
            requireClient().patch("$path/$id") {
                contentType(ContentType.Application.Json)
                setBody(payload)
            }
        if (!response.status.isSuccess()) {
            throw IllegalStateException("$path set: ${response.status} ${response.bodyAsText()}")
        }
    }

    private suspend fun postSet(
        path: String,
        payload: JsonObject?,
    ) {
        val response =
            requireClient().post("$path/set") {
                contentType(ContentType.Application.Json)
                setBody(payload)
            }
        if (!response.status.isSuccess()) {
            throw IllegalStateException("$path set: ${response.status} ${response.bodyAsText()}")
        }
    }

    private suspend fun deleteId(
        path: String,
        id: String,
    ) {
        requireClient().delete("$path/$id")
    }

    private suspend fun postAction(path: String) {
        requireClient().post(path)
    }

    companion object {
        fun defaultHttpClientFactory(): (RouterConfig) -> HttpClient =
            { router ->
                HttpClient(Android) {
                    // Non-2xx responses come back as normal responses so the helpers can raise
                    // their own messages.
                    expectSuccess = false
                    install(Auth) {
                        basic {
                            credentials { BasicAuthCredentials(router.username, router.password) }
                        }
                    }
                    install(ContentNegotiation) {
                        json(
                            Json {
                                // Unknown keys are ignored and malformed JSON is read leniently
                                // rather than failing.
                                ignoreUnknownKeys = true
                                isLenient = true
                            },
                        )
                    }
                    defaultRequest {
                        url(router.directApiBaseUrl().trimEnd('/'))
                    }
                }
            }
    }
}
