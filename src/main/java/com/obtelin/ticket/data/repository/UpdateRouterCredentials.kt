/*
 * Checks new router credentials through a RouterOS client before saving them onto the active
 * router. It builds a client, connects it with the candidate config, tests the connection and
 * always disconnects in the finally block. It saves only when the test succeeds, and returns the
 * test result unchanged either way.
 */
package com.obtelin.ticket.data.repository

import com.obtelin.ticket.data.routeros.RouterOsApiClient
import com.obtelin.ticket.data.routeros.RouterOsClient
import com.obtelin.ticket.data.routeros.SmartMikrotikClient
import com.obtelin.ticket.domain.model.RouterConfig
import com.obtelin.ticket.domain.model.RouterIdentity
import java.util.concurrent.CancellationException

/**
 * Vérifie les nouveaux identifiants en API avant de les enregistrer.
 */
suspend fun RouterRepository.updateRouterCredentials(
    router: RouterConfig,
): Result<RouterIdentity> {
    val client = SmartMikrotikClient(RouterOsApiClient(), RouterOsClient())
    client.connect(router.copy())
    return try {
        client.testConnection().also { result ->
            val failure = result.exceptionOrNull()
            // The cancellation is rethrown so that coroutine cancellation propagates instead of
            // coming back as a failed Result.
            if (failure is CancellationException) throw failure
            if (result.isSuccess) {
                val identity = result.getOrThrow()
                // If the active router changed during the test, check throws IllegalStateException
                // out of the function. In that case nothing is saved.
                check(activeRouter?.id == router.id) { "Le site actif a changé" }
                val current = activeRouter ?: error("Aucun routeur actif")
                // Only the username and password change on the active router's copy. The
                // fingerprint comes from the identity that was just tested, and the router stays
                // active.
                saveRouter(
                    withFingerprint(
                        current.copy(
                            username = router.username,
                            password = router.password,
                        ),
                        identity,
                    ),
                    activate = true,
                )
            }
        }
    } finally {
        client.disconnect()
    }
}
