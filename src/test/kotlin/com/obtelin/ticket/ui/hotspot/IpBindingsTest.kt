package com.obtelin.ticket.ui.hotspot

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obtelin.ticket.testing.AppHarness
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import stubs.RouterOsStub

/**
 * IP bindings: the router's rule listed with its switch and actions, a device seen in the DHCP
 * leases offered for binding, the rule suspended and then deleted after confirmation. (The add and
 * edit forms are dialogs with text fields, which never let Compose go idle under Robolectric.)
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class IpBindingsTest {
    @get:Rule
    val app = AppHarness(
        router = RouterOsStub(
            user = "admin", password = "secret", identity = "Boutique",
            seed = mapOf(
                "/ip/dhcp-server/lease" to listOf(mapOf("mac-address" to "AA:BB:CC:DD:EE:01", "address" to "192.168.88.50", "host-name" to "Caisse")),
                "/ip/hotspot/ip-binding" to listOf(mapOf("mac-address" to "AA:BB:CC:DD:EE:02", "type" to "bypassed", "server" to "all", "comment" to "Tablette")),
            ),
        ),
    )

    private fun binding() = app.router.rows("/ip/hotspot/ip-binding").singleOrNull()

    @Test
    fun ruleListedSuspendedAndDeletedWithSeenDeviceOffered() {
        app.openFromDrawer("Liaisons IP")
        app.waitFor("AA:BB:CC:DD:EE:01")
        app.waitFor("Lier")
        app.waitFor("Tablette", substring = true)

        app.compose.onAllNodes(isToggleable()).onFirst().performClick()
        app.waitUntil { binding()!!["disabled"] == "true" }

        app.tap("Supprimer")
        app.waitFor("Supprimer la règle ?")
        app.compose.onAllNodesWithText("Supprimer").onLast().performClick()
        app.waitUntil { binding() == null }
    }
}
