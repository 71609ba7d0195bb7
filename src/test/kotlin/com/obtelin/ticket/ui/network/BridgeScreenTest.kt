/*
 * Exercises the bridge screen against a router seeded with three running Ethernet ports and one
 * bridge, bridge-old. Steps depend on order: bridge-salle is added after bridge-old, so it comes
 * second both in bridges() and among the toggles. The removal targets the first "Supprimer", which
 * belongs to bridge-old. Each step is checked on the router's tables, and the last wait also
 * checks the screen.
 */
package com.obtelin.ticket.ui.network

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obtelin.ticket.testing.AppHarness
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import stubs.RouterOsStub

/** Bridge screen, from the drawer: a bridge added (twice: once only), disabled, given a port; another removed. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = NETWORK_TEST_SCREEN)
class BridgeScreenTest {
    @get:Rule
    val harness = AppHarness(
        RouterOsStub(
            user = "admin", password = "secret", identity = "Boutique",
            seed = mapOf(
                "/interface" to (1..3).map { mapOf("name" to "ether$it", "type" to "ether", "running" to "true") },
                "/interface/bridge" to listOf(mapOf("name" to "bridge-old")),
            ),
        ),
    )

    /**
     * Pairs each bridge's name with its disabled flag, in router order; a newly added bridge reads
     * disabled false.
     */
    private fun bridges() = harness.router.rows("/interface/bridge").map { it["name"] to it["disabled"] }

    @Test
    fun bridgesAddedDisabledRemovedAndGivenAPort() = with(harness) {
        signIn()
        addRouter()
        launch()
        openFromDrawer("Pont")
        waitFor("bridge-old")

        type("Nom du bridge", "bridge-salle")
        click("Ajouter le bridge")
        waitUntil { bridges() == listOf("bridge-old" to "false", "bridge-salle" to "false") }
        // The same name again: the router refuses it, the screen finds it there and reports it applied.
        type("Nom du bridge", "bridge-salle")
        click("Ajouter le bridge")
        waitFor("Appliqué")
        // The count stays at two, so the refused second add wrote no row.
        check(bridges().size == 2)

        // Index 1 is bridge-salle's switch, the toggles following the bridge order.
        compose.onAllNodes(isToggleable())[1].performClick() // bridge-salle off
        waitUntil { bridges().last() == ("bridge-salle" to "true") }
        // Disabling the bridge also shows on its interface row as not running.
        waitUntil { router.rows("/interface").single { it["name"] == "bridge-salle" }["running"] == "false" }

        click("Choisir une interface")
        click("ether2")
        click("Choisir un bridge")
        // bridge-salle's name shows more than once; onLast takes the last node with it, the entry
        // in the menu just opened.
        compose.onAllNodesWithText("bridge-salle").onLast().performClick()
        click("Ajouter le port")
        waitFor("ether2  →  bridge-salle")
        // Exactly one port row links ether2 to bridge-salle.
        check(router.rows("/interface/bridge/port").map { it["interface"] to it["bridge"] } == listOf("ether2" to "bridge-salle"))

        compose.onAllNodesWithText("Supprimer").onFirst().performClick() // bridge-old
        waitUntil { bridges().map { it.first } == listOf("bridge-salle") }
        waitUntil { !has("bridge-old") }
    }
}
