package com.obtelin.ticket.ui.navigation

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obtelin.ticket.data.monitor.AlertKind
import com.obtelin.ticket.data.monitor.RouterMonitor
import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.testing.AppHarness
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The shell around the screens: the reconnect line and the router monitor started with the app. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class ShellTest {
    @get:Rule
    val app = AppHarness()

    @Test
    fun theReconnectLineIsClearedOnceShown() {
        app.signIn()
        app.addRouter()
        app.launch()
        app.waitFor("Boutique") // the launcher's card, composed before the clock stops
        // The shell's clock is driven by hand: the line must stay a few seconds, then go.
        app.compose.mainClock.autoAdvance = false
        app.click("Boutique") // the launcher's card opens the dashboard, where the line shows
        val line = "Connexion locale rétablie"
        app.waitUntil { app.compose.mainClock.advanceTimeByFrame(); app.has(line, substring = true) }
        app.compose.mainClock.advanceTimeBy(1_000)
        assertTrue(app.has(line, substring = true))
        app.compose.mainClock.advanceTimeBy(6_000)
        assertFalse(app.has(line, substring = true))
    }

    @Test
    fun withAlertsOnTheMonitorRunsFromTheStart() {
        app.signIn()
        app.addRouter()
        app.koin<AppPreferences>().monitorEnabled = true
        app.launch()
        app.click("Boutique") // the launcher's card opens the dashboard, with the drawer
        app.waitUntil { app.koin<RouterMonitor>().running.value }
        app.drawer("Alertes")
        app.waitFor("Surveillance en cours")
        assertTrue(!app.has("Surveillance arrêtée"))
    }

    @Test
    fun theMonitorsFirstInternetProbeOnlySetsTheBaseline() {
        app.signIn()
        app.addRouter()
        app.router.call("/ip/route/add", mapOf("dst-address" to "0.0.0.0/0", "gateway" to "10.0.0.1")) // the internet answers
        app.koin<AppPreferences>().monitorEnabled = true
        val monitor = app.koin<RouterMonitor>()
        runBlocking { repeat(3) { monitor.checkOnce() } } // the third cycle probes the internet
        assertEquals(emptyList<AlertKind>(), monitor.alerts.value.map { it.kind }.filter { it == AlertKind.INTERNET_UP || it == AlertKind.INTERNET_DOWN })
    }
}
