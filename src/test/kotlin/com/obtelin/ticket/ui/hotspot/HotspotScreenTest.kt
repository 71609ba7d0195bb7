/*
 * Checks the hotspot screen against one seeded server and two active sessions. The first toggle on
 * the screen disables the server, and a second tap enables it again. A single Déconnecter tap then
 * removes one session. Router rows are polled after each action, and the count in the
 * disconnect-all label is read before and after to follow the session total.
 */
package com.obtelin.ticket.ui.hotspot

import androidx.compose.ui.test.isToggleable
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

/** Hotspot: the server switched off and on again, one of two sessions kicked. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class HotspotScreenTest {
    @get:Rule
    val app = AppHarness(
        router = RouterOsStub(
            user = "admin", password = "secret", identity = "Boutique",
            seed = mapOf(
                "/ip/hotspot" to listOf(mapOf("name" to "hotspot1", "interface" to "bridge-hs", "profile" to "default")),
                "/ip/hotspot/active" to listOf("awa" to "10.5.50.7", "ali" to "10.5.50.8").map { (u, a) -> mapOf("user" to u, "address" to a, "uptime" to "5m") },
            ),
        ),
    )

    /**
     * single() makes the helper fail if the screen created or deleted a server.
     */
    private fun server() = app.router.rows("/ip/hotspot").single()

    @Test
    fun serverToggledAndSessionKicked() {
        app.openFromDrawer("Hotspot")
        app.waitFor("hotspot1")
        app.waitFor("bridge-hs  •  profil default")
        app.compose.onAllNodes(isToggleable()).onFirst().performClick()
        app.waitUntil { server()["disabled"] == "true" }
        // The same first toggle is tapped again and must flip the server back rather than change
        // another switch.
        app.compose.onAllNodes(isToggleable()).onFirst().performClick()
        app.waitUntil { server()["disabled"] == "false" }

        app.waitFor("Tout déconnecter (2)")
        app.tap("Déconnecter")
        app.waitUntil { app.router.rows("/ip/hotspot/active").size == 1 }
        // ali remains, so the tap ended awa's session, the first of the two seeded.
        assertEquals("ali", app.router.rows("/ip/hotspot/active").single()["user"])
        app.waitFor("Tout déconnecter (1)")
    }
}
