/*
 * Tests the Wi-Fi hub screen against the two-radio seed, extended with one registered client per
 * radio and a DHCP lease for the first one. The test runs in order: it switches a radio off, edits
 * wlan1's SSID and password in a dialog, then blocks and re-allows a client. Each step waits for a
 * snackbar or label and then reads the stub's rows. Helpers pick nodes by role, such as a switch
 * inside the dialog or a clickable save button, because the same texts also appear on the screen
 * behind.
 */
package com.obtelin.ticket.ui.network

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obtelin.ticket.testing.AppHarness
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import stubs.RouterOsStub

/** The Wi-Fi hub, from the drawer: radios and clients, a radio disabled, an SSID and password set (a short one refused), a client blocked and unblocked. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = NETWORK_TEST_SCREEN)
class WifiHubScreenTest {
    @get:Rule
    val harness = AppHarness(
        RouterOsStub(
            user = "admin", password = "secret", identity = "Boutique",
            seed = TWO_RADIOS_SEED + mapOf(
                "/interface/wireless/registration-table" to listOf(
                    mapOf("mac-address" to "AA:00:00:00:00:01", "interface" to "wlan1", "signal-strength" to "-58@1Mbps"),
                    mapOf("mac-address" to "AA:00:00:00:00:02", "interface" to "wlan2", "signal-strength" to "-77"),
                ),
                "/ip/dhcp-server/lease" to listOf(mapOf("mac-address" to "aa:00:00:00:00:01", "address" to "192.168.88.20")),
            ),
        ),
    )

    private fun wlan(name: String) = harness.router.rows("/interface/wireless").single { it["name"] == name }
    /**
     * Only switches under a dialog match, so the radio switches on the screen below are skipped.
     */
    private fun dialogSwitch() = harness.compose.onAllNodes(isToggleable() and hasAnyAncestor(isDialog())).onFirst()
    /**
     * Only the clickable "Enregistrer" matches, not a label with the same text.
     */
    private fun save() = harness.compose.onAllNodes(hasText("Enregistrer") and hasClickAction()).onFirst()

    @Test
    fun radiosClientsSsidAndBlock() = with(harness) {
        signIn()
        addRouter()
        launch()
        openFromDrawer("Wi-Fi")
        waitFor("Zones : 2")
        waitFor("En ligne : 2")
        check(has("Boutique") && has("Boutique-5G"))

        compose.onAllNodes(isToggleable())[1].performClick() // wlan2 off
        waitFor("Zone wlan2 désactivée")
        // Disabling one radio must leave the other untouched.
        check(wlan("wlan2")["disabled"] == "true" && wlan("wlan1")["disabled"] != "true")

        // The first gear button opens wlan1's settings dialog.
        compose.onAllNodes(hasText("⚙") and hasClickAction()).onFirst().performClick() // wlan1
        type("SSID", "Boutique-Salle", replace = true)
        dialogSwitch().performClick() // change the password
        type("Nouveau mot de passe", "court")
        save().assertIsNotEnabled() // under 8 characters
        type("Nouveau mot de passe", "-secret1")
        save().performClick()
        waitFor("Zone mise à jour.")
        // A password set on one radio gives it its own profile, "jpc-wlan1", instead of changing
        // the shared "default" one.
        check(wlan("wlan1")["ssid"] == "Boutique-Salle" && wlan("wlan1")["security-profile"] == "jpc-wlan1")
        val profile = router.rows("/interface/wireless/security-profiles").single { it["name"] == "jpc-wlan1" }
        check(profile["mode"] == "dynamic-keys" && profile["wpa2-pre-shared-key"] == "court-secret1")

        // The tab count comes from the two seeded registration rows.
        click("Connectés (2)")
        waitFor("wlan1  ·  192.168.88.20")
        click("Bloquer") // the client on wlan1
        waitFor("Client bloqué.")
        waitFor("Connectés (1)")
        // Blocking removes the client's registration row and keeps the other client, whose MAC
        // stays in uppercase.
        check(router.rows("/interface/wireless/registration-table").map { it["mac-address"] } == listOf("AA:00:00:00:00:02"))
        val blocked = router.rows("/interface/wireless/access-list").single()
        // The block is stored as an access-list row that refuses authentication and carries the
        // app's comment.
        check(blocked["mac-address"] == "AA:00:00:00:00:01" && blocked["authentication"] == "no" && blocked["comment"] == "jpc bloque")

        click("Zones")
        click("Réautoriser")
        // Re-allowing from the Zones tab deletes that access-list row.
        waitUntil { router.rows("/interface/wireless/access-list").isEmpty() }
    }
}
