/*
 * Checks the CAPsMAN screen against a router seeded with two bridges, two remote access points and
 * three registered clients. Two clients are on cap1 interfaces and one is on cap2. Starting is
 * tried first with a too-short password, which must write nothing. A valid password then must
 * write one configuration and one provisioning rule, and enable the manager on bridge-jpc.
 * Stopping must set enabled to false.
 */
package com.obtelin.ticket.ui.network

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obtelin.ticket.testing.AppHarness
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import stubs.RouterOsStub

/** CAPsMAN, from the drawer: its access points and clients, a short password refused, started on the bridge, stopped. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = NETWORK_TEST_SCREEN)
class CapsmanHubScreenTest {
    @get:Rule
    val harness = AppHarness(
        RouterOsStub(
            user = "admin", password = "secret", identity = "Boutique",
            seed = mapOf(
                "/interface/bridge" to listOf(mapOf("name" to "bridge-lan"), mapOf("name" to "bridge-jpc")),
                "/interface/wifi/capsman/remote-cap" to listOf(
                    mapOf("name" to "cap1", "identity" to "Salle", "address" to "192.168.88.11", "state" to "Ok", "base-mac" to "48:A9:8A:00:00:01"),
                    mapOf("name" to "cap2", "identity" to "Terrasse", "address" to "192.168.88.12", "state" to "Ok", "base-mac" to "48:A9:8A:00:00:02"),
                ),
                "/interface/wifi/registration-table" to listOf(
                    mapOf("mac-address" to "AA:00:00:00:00:01", "interface" to "cap1-wifi1", "signal" to "-60"),
                    mapOf("mac-address" to "AA:00:00:00:00:02", "interface" to "cap1-wifi2", "signal" to "-70"),
                    mapOf("mac-address" to "AA:00:00:00:00:03", "interface" to "cap2-wifi1", "signal" to "-80"),
                ),
            ),
        ),
    )

    /**
     * Each call rereads the manager's single settings row; single fails if there is none or more
     * than one.
     */
    private fun capsman() = harness.router.rows("/interface/wifi/capsman").single()

    @Test
    fun accessPointsClientsStartAndStop() = with(harness) {
        signIn()
        addRouter()
        launch()
        openFromDrawer("CAPsMAN")
        waitFor("CAPsMAN arrêté")
        waitFor("2 point(s) d'accès · 3 client(s)")
        // Salle and Terrasse are the seeded identities; the clients' interfaces cap1-wifi1,
        // cap1-wifi2 and cap2-wifi1 give counts of 2 and 1.
        check(has("Salle") && has("Terrasse") && has("2 client(s)") && has("1 client(s)"))

        type("Mot de passe", "court")
        click("Mettre CAPsMAN en marche")
        // "court" has 5 characters, under the 8 the message requires; an empty password would
        // pass.
        waitFor("Mot de passe : 8 caractères minimum (ou vide).")
        // The refusal writes no configuration and leaves the manager not enabled.
        check(router.rows("/interface/wifi/configuration").isEmpty() && capsman()["enabled"] != "true")

        // replace = true clears the refused password before the new one is typed.
        type("Mot de passe", "secret-caps-2026", replace = true)
        click("Mettre CAPsMAN en marche")
        waitFor("CAPsMAN actif · réseau « Boutique »")
        val cfg = router.rows("/interface/wifi/configuration").single()
        // The network name is the router identity, Boutique, and the datapath is bridge-jpc, not
        // bridge-lan, though both are seeded; on failure the lazy message prints the row.
        check(cfg["name"] == "jpc-caps" && cfg["ssid"] == "Boutique" && cfg["datapath.bridge"] == "bridge-jpc" &&
            cfg["security.passphrase"] == "secret-caps-2026") { cfg.toString() }
        check(router.rows("/interface/wifi/provisioning").single()["master-configuration"] == "jpc-caps")
        // The manager is enabled and listens on bridge-jpc, the same bridge as the configuration's
        // datapath.
        check(capsman()["enabled"] == "true" && capsman()["interfaces"] == "bridge-jpc") { capsman().toString() }

        click("Arrêter CAPsMAN")
        waitFor("CAPsMAN arrêté")
        check(capsman()["enabled"] == "false")
    }
}
