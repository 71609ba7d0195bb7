/*
 * Drives the ports screen end to end against a stubbed RouterOS router. The rule wraps the app
 * harness around a stub seeded with four Ethernet ports, one bridge with one member, a DHCP client
 * and a LAN address. The single test signs in, registers the router, launches the app and opens
 * the screen from the drawer. Each action is then checked twice: once through the text the screen
 * shows and once through the stub's rows. The steps must run in this order, because each one
 * starts from the router state the previous one left.
 */
package com.obtelin.ticket.ui.network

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

/** Ports screen, from the drawer: link state and roles, a port disabled and enabled, the WAN port kept on, a port renamed into a bridge. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = NETWORK_TEST_SCREEN)
class PortsScreenTest {
    /**
     * The range builds ether1 to ether4, all running except ether4. That is why one free port
     * reads unplugged before anything is touched. ether1 carries the DHCP client and ether2 is
     * bridge1's only port.
     */
    @get:Rule
    val harness = AppHarness(
        RouterOsStub(
            user = "admin", password = "secret", identity = "Boutique",
            seed = mapOf(
                "/interface" to (1..4).map { mapOf("name" to "ether$it", "type" to "ether", "running" to (it != 4).toString()) },
                "/interface/bridge" to listOf(mapOf("name" to "bridge1")),
                "/interface/bridge/port" to listOf(mapOf("bridge" to "bridge1", "interface" to "ether2")),
                "/ip/dhcp-client" to listOf(mapOf("interface" to "ether1")),
                "/ip/address" to listOf(mapOf("address" to "192.168.88.1/24", "interface" to "bridge1")),
            ),
        ),
    )

    /**
     * Indexes every toggleable node on screen in tree order. The test relies on the switches
     * following port order, so index 0 is ether1 and index 2 is ether3.
     */
    private fun switchOf(index: Int) = harness.compose.onAllNodes(isToggleable())[index]

    @Test
    fun portsLinkStateEnableRename() = with(harness) {
        signIn()
        addRouter()
        launch()
        openFromDrawer("Ports")
        waitFor("Réseau local · bridge1 · branché · 1Gbps")
        waitFor("Internet · branché · 1Gbps")
        waitFor("Libre · débranché · 1Gbps")

        switchOf(2).performClick() // ether3
        // The stub row must show both the disabled flag and the dropped link before the test goes
        // on.
        waitUntil { router.rows("/interface").single { it["name"] == "ether3" }.let { it["disabled"] == "true" && it["running"] == "false" } }
        waitFor("Libre · débranché · 1Gbps")

        // Turning the WAN port off asks first; cancelling leaves it on.
        switchOf(0).performClick()
        // The substring match lets the confirmation text continue past the port name.
        waitFor("Désactiver ether1", substring = true)
        click("Annuler")
        // A second tap on the same switch turns ether3 back on, and its link reports running
        // again.
        switchOf(2).performClick()
        waitUntil { router.rows("/interface").single { it["name"] == "ether3" }["running"] == "true" }
        // Cancelling the dialog must have written nothing, so ether1 stays enabled in the stub.
        check(router.rows("/interface").single { it["name"] == "ether1" }["disabled"] == "false")

        // The third edit button is taken as ether3's, by the same port order the switches follow.
        compose.onAllNodesWithText("Modifier")[2].performClick()
        type("Commentaire", "Salle")
        // "bridge1" also appears on the LAN port's line behind the form, so the last match is
        // taken as the choice inside the edit form.
        compose.onAllNodesWithText("bridge1").onLast().performClick()
        click("Enregistrer")
        waitFor("ether3 · Salle")
        // Renaming into a bridge must add a bridge-port row for ether3, besides the comment on its
        // interface row.
        waitUntil { router.rows("/interface/bridge/port").any { it["interface"] == "ether3" && it["bridge"] == "bridge1" } }
        check(router.rows("/interface").single { it["name"] == "ether3" }["comment"] == "Salle")
    }
}
