package com.obtelin.ticket.ui.navigation

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obtelin.ticket.ObteLinApp
import com.obtelin.ticket.testing.AppHarness
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/**
 * First launch (ObteLinApp, then MainActivity, as Android starts them): the welcome carousel shows
 * while the app already reports its install to the cloud stand-in; past it, the navigation opens
 * on its start screen (router setup when no router is saved, the launcher when one is). Nobody is
 * signed in; the start screens must still show.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class NavigationTest {
    @get:Rule
    val harness = AppHarness()

    @Test
    fun firstLaunchShowsTheCarouselReportsTheInstallAndLeadsToRouterSetup() = with(harness) {
        launch(skipWelcome = false)
        assertNull(ObteLinApp.startupError)
        waitFor("Vendez vos tickets WiFi")
        waitUntil { cloud.pings.size == 1 }
        assertTrue(has("Vendez vos tickets WiFi"))
        click("Passer")
        waitFor("Connecter un routeur")
    }

    @Test
    fun skipOnboardingWithASavedRouterOpensTheLauncher() = with(harness) {
        addRouter()
        launch()
        // Start route: the launcher, since a router is saved.
        waitFor("Mes routeurs")
    }
}
