/*
 * Exercises the portal-free screen against a stub with a hotspot on bridge-hs, three running
 * ethernet ports and a neighbour device seen on ether2. The test frees the neighbour, which must
 * show up as a bypassed IP binding with its MAC in upper case. It then moves ether2 out of the
 * hotspot bridge into jpc-libre, which gets its own DHCP server, and finally removes the binding.
 * Router state is polled with waitUntil after each tap, because the writes land after the tap
 * returns.
 */
package com.obtelin.ticket.ui.hotspot

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obtelin.ticket.testing.AppHarness
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import stubs.RouterOsStub

/** Portal-free: a neighbour router bypasses the portal, a port leaves the hotspot bridge, the rule is removed. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class BypassScreenTest {
    /**
     * ether1 carries the DHCP client, which makes it the WAN port; ether2, ether3 and wlan1 start
     * in bridge-hs.
     */
    @get:Rule
    val app = AppHarness(
        router = RouterOsStub(
            user = "admin", password = "secret", identity = "Boutique",
            seed = mapOf(
                "/interface/ethernet" to (1..3).map { mapOf("name" to "ether$it", "running" to "true") },
                "/ip/dhcp-client" to listOf(mapOf("interface" to "ether1")),
                "/interface/bridge" to listOf(mapOf("name" to "bridge-hs")),
                "/interface/bridge/port" to listOf("ether2", "ether3", "wlan1").map { mapOf("bridge" to "bridge-hs", "interface" to it) },
                "/ip/hotspot" to listOf(mapOf("name" to "hotspot1", "interface" to "bridge-hs", "profile" to "default")),
                "/ip/neighbor" to listOf(mapOf("mac-address" to "aa:bb:cc:00:11:22", "address" to "192.168.88.20", "identity" to "Antenne-Nord", "interface" to "ether2")),
            ),
        ),
    )

    /**
     * The rows are read again on every call, so waitUntil sees the stub's current bindings.
     */
    private fun bindings() = app.router.rows("/ip/hotspot/ip-binding")

    @Test
    fun devicesAndPortsBypassThePortalThenComeBack() {
        app.openFromDrawer("Sans portail")
        app.waitFor("Antenne-Nord")
        app.tap("Libérer")
        // The MAC is seeded in lower case and must be written in upper case, so the comparison
        // uses the upper-case form.
        app.waitUntil { bindings().any { it["mac-address"] == "AA:BB:CC:00:11:22" && it["type"] == "bypassed" } }
        app.waitFor("« Antenne-Nord » ne demandera plus le portail.")

        // The WAN port offers nothing; ether2 leaves the hotspot bridge for the portal-free one.
        app.tap("Passer sans portail")
        app.waitFor("Libérer ether2 ?")
        // Once the dialog opens, two nodes show Libérer; onLast picks the later one, the dialog's
        // confirm.
        app.compose.onAllNodesWithText("Libérer").onLast().performClick()
        app.waitUntil { app.router.rows("/interface/bridge/port").any { it["interface"] == "ether2" && it["bridge"] == "jpc-libre" } }
        // The seed has no DHCP server, so a single jpc-libre entry is the one the move created.
        assertEquals(listOf("jpc-libre"), app.router.rows("/ip/dhcp-server").map { it["name"] })

        app.tap("Retirer")
        // After Retirer, the neighbour's binding must be gone, leaving no bindings at all.
        app.waitUntil { bindings().isEmpty() }
    }
}
