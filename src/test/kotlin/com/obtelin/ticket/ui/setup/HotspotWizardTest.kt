package com.obtelin.ticket.ui.setup

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obtelin.ticket.testing.AppHarness
import com.obtelin.ticket.ui.remote.clickButton
import com.obtelin.ticket.ui.remote.openDrawerFromLauncher
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import stubs.RouterOsStub

/**
 * The hotspot wizard, from the drawer: a Wi-Fi password under 8 characters fails the Wi-Fi step
 * alone, the other steps are applied, and the finish page leads to remote access.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class HotspotWizardTest {
    @get:Rule
    val app = AppHarness(
        RouterOsStub(
            user = "admin", password = "secret", identity = "Boutique",
            seed = mapOf(
                "/interface" to (1..3).map { mapOf("name" to "ether$it", "type" to "ether", "running" to "true") } +
                    mapOf("name" to "wlan1", "type" to "wlan", "running" to "true"),
                "/interface/wireless" to listOf(mapOf("name" to "wlan1", "ssid" to "MikroTik", "band" to "2ghz-b/g/n")),
                "/interface/wireless/security-profiles" to listOf(mapOf("name" to "default", "mode" to "none", "default" to "true")),
            ),
        ),
    )

    private fun type(label: String, text: String) =
        app.compose.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)

    @Test
    fun shortWifiPasswordFailsOnlyTheWifiStep() {
        app.signIn()
        app.addRouter()
        app.launch().openDrawerFromLauncher()
        app.drawer("Assistant hotspot")

        app.waitFor("✕  Internet via ether1", timeoutMs = 30_000)
        app.clickButton("Suivant")
        app.clickButton("Automatique (DHCP)")
        app.clickButton("Suivant")
        app.clickButton("Suivant")
        type("Nom du réseau (SSID)", "Salle")
        app.clickButton("Protégé par mot de passe (WPA2/WPA3)")
        type("Mot de passe Wi-Fi (8 caractères min.)", "court")
        app.clickButton("Suivant")
        app.clickButton("Suivant")
        app.clickButton("Configurer le routeur")
        app.clickButton("Lancer la configuration")
        app.waitFor("Terminé avec 1 point(s) à revoir", timeoutMs = 60_000)
        app.waitFor("Mot de passe Wi-Fi : 8 caractères minimum")

        val r = app.router
        assertEquals("MikroTik", r.rows("/interface/wireless").single()["ssid"])
        assertEquals(listOf("jpc-guard"), r.rows("/system/scheduler").map { it["name"] })
        assertEquals(listOf("bridge-jpc"), r.rows("/ip/hotspot").map { it["interface"] })

        app.clickButton("Accès à distance")
        app.waitFor("Activation de l’accès distant")
    }
}
