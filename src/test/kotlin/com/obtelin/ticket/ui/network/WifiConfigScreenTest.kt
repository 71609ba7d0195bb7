/*
 * Tests the Wi-Fi configuration screen against a stub holding two radios and one open security
 * profile. The test goes through four steps in order: it renames wlan1's SSID, switches wlan2 off,
 * sets a WPA2 password and then removes it. After each step it waits for the screen text and reads
 * the stub's tables. The helpers read those tables directly, so every check sees what the app
 * actually wrote.
 */
package com.obtelin.ticket.ui.network

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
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

/** Wi-Fi configuration, from the drawer: an SSID changed, a radio disabled, a password set (a short one refused) and removed. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = NETWORK_TEST_SCREEN)
class WifiConfigScreenTest {
    @get:Rule
    val harness = AppHarness(
        RouterOsStub(
            user = "admin", password = "secret", identity = "Boutique",
            seed = TWO_RADIOS_SEED,
        ),
    )

    /**
     * The triples follow the stub's row order, so first() is wlan1 and last() is wlan2.
     */
    private fun wlans() = harness.router.rows("/interface/wireless").map { Triple(it["name"], it["ssid"], it["disabled"]) }
    /**
     * The password form's button carries the same text as its input field. Excluding nodes that
     * take text leaves the button alone.
     */
    private fun save() = harness.compose.onAllNodes(hasText("Mot de passe WiFi") and hasClickAction() and !hasSetTextAction()).onFirst()
    /**
     * single() also asserts that setting the password edits the seeded profile rather than adding
     * a second one.
     */
    private fun profile() = harness.router.rows("/interface/wireless/security-profiles").single()

    @Test
    fun ssidRadioAndSecurityProfile() = with(harness) {
        signIn()
        addRouter()
        launch()
        openFromDrawer("Configuration WiFi")
        waitFor("SSID: Boutique  •  2ghz-b/g/n  •  En ligne")

        click("Modifier") // wlan1
        type("SSID", "  Boutique-Salle ", replace = true)
        click("Appliquer")
        waitFor("SSID: Boutique-Salle  •  2ghz-b/g/n  •  En ligne")
        check(wlans().first() == Triple("wlan1", "Boutique-Salle", "false"))

        // The second toggle is wlan2's switch.
        compose.onAllNodes(isToggleable())[1].performClick() // wlan2 off
        waitUntil { wlans().last() == Triple("wlan2", "Boutique-5G", "true") }

        click("Mot de passe WiFi")
        // "court" has 5 characters, so the button stays disabled.
        type("Mot de passe WiFi", "court")
        save().assertIsNotEnabled() // under 8 characters
        type("Mot de passe WiFi", "-secret1 ")
        save().performClick()
        waitFor("Mot de passe mis à jour")
        waitUntil { profile()["mode"] == "dynamic-keys" }
        check(profile()["wpa2-pre-shared-key"] == "court-secret1" && profile()["authentication-types"] == "wpa2-psk")

        click("Mot de passe WiFi")
        // Choosing open security puts the profile back to mode none with an empty authentication
        // list.
        click("Ouvert")
        waitFor("Mot de passe supprimé")
        waitUntil { profile()["mode"] == "none" && profile()["authentication-types"] == "" }
    }
}
