package com.obtelin.ticket.ui.setup

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.testing.AppHarness
import com.obtelin.ticket.ui.remote.clickButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/**
 * Auto setup, from the dashboard's wizard banner: each page filled, the plan applied step by step;
 * the router then holds what the steps wrote, and the finish page leads to the dashboard.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AutoSetupTest {
    @get:Rule
    val app = AppHarness(bareRouter(ethers = 4))

    @Test
    fun pagesFilledThenAppliedStepByStep() {
        app.signIn()
        app.addRouter("Magasin")
        app.launch()
        app.click("Magasin")
        app.clickButton("Lancer l'assistant")

        // Diagnosis: a bare router without Internet.
        app.runWizard(
            "Boutique WiFi", "motdepasse",
            wan = {
                app.clickButton("Tester Internet")
                app.waitFor("Pas d'Internet pour l'instant")
            },
            lan = {
                app.type("Passerelle (192.168.88.0/24)", "10.5.50.1", replace = true)
                app.waitFor("Capacité : 245 appareils simultanés")
            },
            system = {
                app.type("Nom du routeur", "Boutique Centre", replace = true)
                app.clickButton("Africa/Lubumbashi")
            },
            review = { app.waitFor("Boutique Centre · Africa/Lubumbashi") },
        )
        app.waitFor("Routeur configuré 🎉", timeoutMs = 60_000)
        // The portal finishing step ran; its pages cannot reach the router (the first commit's SFTP
        // channel type is blank), so no portal version is recorded as deployed.
        assertTrue(app.has("Portail ObteLin à jour") && app.has("à jour"))
        assertEquals("", app.koin<AppPreferences>().deployedPortalVersion)

        val r = app.router
        assertEquals("Boutique Centre", r.call("/system/identity/print").single()["name"])
        assertEquals("Africa/Lubumbashi", r.call("/system/clock/print").single()["time-zone-name"])
        assertEquals(listOf("bound"), r.rows("/ip/dhcp-client").map { it["status"] })
        assertTrue(r.rows("/ip/address").any { it["address"] == "10.5.50.1/24" && it["interface"] == "bridge-jpc" })
        assertEquals(listOf("10.5.50.10-10.5.50.254"), r.rows("/ip/pool").map { it["ranges"] })
        assertEquals(listOf("bridge-jpc"), r.rows("/ip/dhcp-server").map { it["interface"] })
        assertEquals(listOf("ether1"), r.rows("/ip/firewall/nat").map { it["out-interface"] })
        assertEquals("1.1.1.1,8.8.8.8", r.call("/ip/dns/print").single()["servers"])
        assertEquals(listOf("bridge-jpc"), r.rows("/ip/hotspot").map { it["interface"] })
        assertTrue(r.rows("/ip/hotspot/profile").any { it["dns-name"] == "wifi.zone" })
        assertEquals(setOf("telnet", "ftp"), r.rows("/ip/service").filter { it["disabled"] == "true" }.map { it["name"] }.toSet())
        assertEquals(2, r.rows("/ip/firewall/filter").count { it["dst-port"] == "53" && it["in-interface"] == "ether1" })
        // The Wi-Fi is changed last, by the router's scheduler a few seconds later.
        app.waitUntil(20_000) { r.rows("/interface/wireless").single()["ssid"] == "Boutique WiFi" }
        assertEquals(listOf("jpc-guard"), r.rows("/system/scheduler").map { it["name"] })
        assertEquals("motdepasse", r.rows("/interface/wireless/security-profiles").single()["wpa2-pre-shared-key"])

        app.clickButton("Tableau de bord")
        app.waitFor("Magasin", substring = true)
    }
}
