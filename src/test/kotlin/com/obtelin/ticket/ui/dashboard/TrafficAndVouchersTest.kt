package com.obtelin.ticket.ui.dashboard

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obtelin.ticket.testing.AppHarness
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class TrafficAndVouchersTest {
    @get:Rule
    val app = AppHarness()

    /**
     * Shared setup. Waiting for the identity « Boutique » shows the dashboard has reached the
     * router before a test opens the drawer.
     */
    private fun openDashboard() {
        app.signIn()
        app.addRouter("Centre")
        app.launch()
        app.click("Centre")
        app.waitFor("Boutique")
    }

    @Test
    fun trafficMonitorTurnsCounterChangesIntoRatesAndKeepsThePeak() {
        openDashboard()
        app.drawer("Moniteur de trafic")
        app.waitFor("ether1")
        app.waitFor("↓ 0 B/s   ↑ 0 B/s", substring = true)
        // 300 MB received on ether1 between two reads: a rate in MB/s, then back to 0 with the peak kept.
        app.router.call("/interface/set", mapOf("numbers" to "ether1", "rx-byte" to "300000000"))
        // current() rereads the download lines on each call, so the two waits see the rate rise
        // and then fall back.
        fun current() = app.texts().filter { it.startsWith("↓") }
        app.waitUntil { current().any { it.contains("MB/s") } }
        app.waitUntil { current().none { it.contains("MB/s") } }
        // The peak line keeps the burst.
        assertEquals(true, app.texts().any { it.startsWith("Pic ↓") && it.contains("MB/s") })
    }

    @Test
    fun vouchersListTheUsersOfAProfileAndDeleteOneOnTheRouter() {
        app.router.call("/ip/hotspot/user/profile/add", mapOf("name" to "1h"))
        listOf("a1" to "1h", "b2" to "1h", "c3" to "default").forEach { (n, p) ->
            app.router.call("/ip/hotspot/user/add", mapOf("name" to n, "password" to n, "profile" to p, "comment" to "lot $p"))
        }
        openDashboard()
        app.drawer("Tickets par profil")
        app.waitFor("c3") // the first profile, "default", is chosen
        assertEquals(false, app.has("a1"))
        app.click("Supprimer")
        app.waitUntil { app.router.rows("/ip/hotspot/user").none { it["name"] == "c3" } }
        // The other profile's users stay on the router, in their original order.
        assertEquals(listOf("a1", "b2"), app.router.rows("/ip/hotspot/user").map { it["name"] })
    }
}
