package com.obtelin.ticket.ui.setup

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obtelin.ticket.testing.AppHarness
import com.obtelin.ticket.ui.remote.clickButton
import com.obtelin.ticket.ui.remote.openDrawerFromLauncher
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/**
 * The hotspot wizard, from the drawer: a Wi-Fi password under 8 characters fails the Wi-Fi step
 * alone, the other steps are applied, and the finish page leads to remote access.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class HotspotWizardTest {
    @get:Rule
    val app = AppHarness(bareRouter(ethers = 3))

    @Test
    fun shortWifiPasswordFailsOnlyTheWifiStep() {
        app.signIn()
        app.addRouter()
        app.launch().openDrawerFromLauncher()
        app.drawer("Assistant hotspot")

        app.runWizard("Salle", "court")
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
