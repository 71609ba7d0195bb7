package com.obtelin.ticket.ui.screens

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obtelin.ticket.testing.AppHarness
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import stubs.RouterOsStub

/**
 * Consumption (menu → Consommation): the router's plans with their users, and the hourly sampler
 * switched on (script and scheduler on the router) and off again (scheduler removed, script kept).
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class ConsumptionTest {
    @get:Rule
    val app = AppHarness(
        router = RouterOsStub(
            user = "admin", password = "secret", identity = "Boutique",
            seed = mapOf(
                "/ip/hotspot/user" to listOf(
                    mapOf("name" to "A-1", "profile" to "1h", "bytes-in" to "1000", "bytes-out" to "2000"),
                    mapOf("name" to "A-2", "profile" to "1h"),
                    mapOf("name" to "B-1", "profile" to "1jour"),
                ),
            ),
        ),
    )

    private fun named(menu: String) = app.router.rows(menu).filter { it["name"] == "jpc-conso" }

    @Test
    fun plansAndSamplerOnTheRouter() {
        app.signIn()
        app.addRouter()
        app.launch()
        app.click("Détails") // the router card opens its dashboard
        app.drawer("Consommation")
        app.waitFor("1h : 2 utilisateur(s)", substring = true)
        app.waitFor("1jour : 1 utilisateur(s)", substring = true)

        app.click("Activer le relevé")
        app.waitFor("relevé de consommation activé", substring = true)
        app.waitFor("Arrêter le relevé")
        assertEquals("1h", named("/system/scheduler").single()["interval"])
        assertTrue(named("/system/script").single()["source"].orEmpty().isNotEmpty())

        // The buttons stay disabled until the reload after an action ends.
        app.waitUntil { app.compose.onAllNodes(hasText("Arrêter le relevé") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        app.click("Arrêter le relevé")
        app.waitFor("Activer le relevé")
        assertTrue(named("/system/scheduler").isEmpty())
        assertEquals(1, named("/system/script").size)
    }
}
