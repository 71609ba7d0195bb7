/*
 * Runs the remote diagnostic screen against a stub whose WAN has a carrier-grade NAT address and
 * no route, plus a mix of app-made and other tunnels. The checks run twice: first they fail for
 * lack of Internet, then a default route is written straight through the repository and they
 * report VPN-only access. A detailed ping follows. The removal step, behind a confirmation dialog,
 * must delete only the app's own remote configuration.
 */
package com.obtelin.ticket.ui.remote

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.testing.AppHarness
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import stubs.RouterOsStub

/** Remote diagnostic, opened from the drawer: the router's checks report, then its remote configuration goes. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class RemoteDiagnosticTest {
    @get:Rule
    val app = AppHarness(
        RouterOsStub(
            user = "admin", password = "secret", identity = "Boutique",
            seed = mapOf(
                // A carrier-grade NAT address on the WAN, and no route yet.
                "/ip/address" to listOf(mapOf("address" to "100.64.10.2/24", "network" to "100.64.10.0", "interface" to "ether1")),
                "/ip/cloud" to listOf(mapOf("public-address" to "41.243.7.9", "ddns-enabled" to "false")),
                "/interface/sstp-client" to listOf(
                    mapOf("name" to "jpc-sstp", "comment" to "obtelin-sstp"),
                    mapOf("name" to "bureau", "comment" to "VPN du bureau"),
                ),
                "/interface/wireguard" to listOf(mapOf("name" to "wg-obtelin")),
                "/interface/wireguard/peers" to listOf(mapOf("interface" to "wg-obtelin", "comment" to "obtelin-wg")),
            ),
        ),
    )

    @Test
    fun checksReportAndRemoteConfigurationIsRemoved() {
        app.signIn()
        app.addRouter()
        app.launch().openDrawerFromLauncher()
        app.drawer("Diagnostic distant")

        // Without a route the router does not reach 8.8.8.8.
        app.clickButton("Vérifier la faisabilité")
        app.waitFor("Pas d’Internet sur le routeur")
        // The route is added through the repository rather than the UI, so the next check finds
        // the router online.
        runBlocking { app.koin<RouterRepository>().addRow("/ip/route", mapOf("dst-address" to "0.0.0.0/0", "gateway" to "100.64.10.1")) }
        app.clickButton("Vérifier la faisabilité")
        app.waitFor("Accès par VPN uniquement")
        app.waitFor("Adresse publique: 41.243.7.9")
        app.clickButton("Ping détaillé")
        // All 8 sent pings come back from the stub.
        app.waitFor("Envoyés / reçus: 8 / 8", substring = true)

        app.clickButton("Supprimer la connexion distante")
        app.waitFor("La configuration d’accès distant sera retirée du routeur. Continuer ?")
        // The dialog's confirm button has the same text as the one that opened it, hence last =
        // true.
        app.clickButton("Supprimer la connexion distante", last = true)
        app.waitFor("Connexion distante supprimée")
        // Only the app's SSTP client goes; "bureau" is kept.
        assertEquals(listOf("bureau"), app.router.rows("/interface/sstp-client").map { it["name"] })
        assertEquals(emptyList<Any>(), app.router.rows("/interface/wireguard"))
        assertEquals(emptyList<Any>(), app.router.rows("/interface/wireguard/peers"))
    }
}
