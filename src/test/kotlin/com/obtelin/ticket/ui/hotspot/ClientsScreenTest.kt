package com.obtelin.ticket.ui.hotspot

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obtelin.ticket.testing.AppHarness
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import stubs.RouterOsStub

/** Clients (from the bottom bar): the live connections and the hotspot accounts of the router, each in its row; an account enabled from its card. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class ClientsScreenTest {
    @get:Rule
    val app = AppHarness(
        router = RouterOsStub(
            user = "admin", password = "secret", identity = "Boutique",
            seed = mapOf(
                "/ip/hotspot/active" to listOf(mapOf("user" to "awa", "address" to "10.5.50.7", "mac-address" to "AA:BB:CC:00:00:07", "uptime" to "12m", "bytes-in" to "2048", "bytes-out" to "1024")),
                "/ip/hotspot/user" to listOf(mapOf("name" to "bintou", "profile" to "1h", "comment" to "Cliente fidèle", "disabled" to "true")),
            ),
        ),
    )

    @Test
    fun liveConnectionsAndAccountsShown() {
        app.signIn()
        app.addRouter()
        app.launch()
        app.click("Détails")
        app.tap("Clients")
        app.waitFor("10.5.50.7  •  AA:BB:CC:00:00:07  •  12m  •  ↓2.0 KB ↑1.0 KB")
        app.tap("Comptes")
        app.waitFor("bintou  (", substring = true)
        app.waitFor("Forfaits: 1h", substring = true)
        app.waitFor("Cliente fidèle")
        // The account's card enables it again on the router.
        app.tap("Activer")
        app.waitUntil { app.router.rows("/ip/hotspot/user").single()["disabled"] == "false" }
        app.waitFor("Désactiver")
    }
}
