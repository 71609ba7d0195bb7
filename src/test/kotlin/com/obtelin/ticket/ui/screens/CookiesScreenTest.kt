package com.obtelin.ticket.ui.screens

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obtelin.ticket.testing.AppHarness
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import stubs.RouterOsStub

/** The hotspot cookies screen lists the router's cookies and removes one there. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class CookiesScreenTest {
    @get:Rule
    val app = AppHarness(RouterOsStub(user = "admin", password = "secret", identity = "Boutique", seed = mapOf(
        "/ip/hotspot/cookie" to listOf(
            mapOf("user" to "T-1111", "mac-address" to "AA:BB:CC:00:00:01", "expires-in" to "2d"),
            mapOf("user" to "T-2222", "mac-address" to "AA:BB:CC:00:00:02", "expires-in" to "5h"),
        ),
    )))

    @Test
    fun cookiesAreListedAndRemoved() {
        app.signIn()
        app.addRouter()
        app.launch()
        app.click("Boutique") // the launcher's card opens the dashboard, with the drawer
        app.drawer("Cookies")
        app.waitFor("T-1111")
        app.waitFor("T-2222")
        // The first "Remove" button belongs to T-1111, as the assertion that T-2222 remains shows.
        app.compose.onAllNodesWithText("Remove").onFirst().performClick()
        // Removal reaches the router asynchronously, so the test waits for its rows to shrink
        // before checking which one is left.
        app.waitUntil { app.router.rows("/ip/hotspot/cookie").size == 1 }
        assertEquals("T-2222", app.router.rows("/ip/hotspot/cookie").single()["user"])
        // The screen drops the removed row only after it reloads, hence a wait rather than an
        // immediate check.
        app.waitUntil { !app.has("T-1111") }
    }
}
