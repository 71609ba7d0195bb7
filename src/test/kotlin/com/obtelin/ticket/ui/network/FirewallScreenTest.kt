/*
 * Checks the firewall screen against a router seeded with two filter rules and one address-list
 * entry. The second rule, a forward drop, is switched off and on again through the second toggle,
 * and each change is read back on the router. An address typed with spaces must be stored trimmed,
 * and the first × removes the seeded entry.
 */
package com.obtelin.ticket.ui.network

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obtelin.ticket.testing.AppHarness
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import stubs.RouterOsStub

/** Firewall screen, from the drawer: a rule turned off and on again, address-list entries added (trimmed) and removed. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = NETWORK_TEST_SCREEN)
class FirewallScreenTest {
    @get:Rule
    val harness = AppHarness(
        RouterOsStub(
            user = "admin", password = "secret", identity = "Boutique",
            seed = mapOf(
                "/ip/firewall/filter" to listOf(
                    mapOf("chain" to "input", "action" to "accept", "protocol" to "tcp", "dst-port" to "8728"),
                    mapOf("chain" to "forward", "action" to "drop", "src-address" to "10.9.0.0/16", "comment" to "invités"),
                ),
                "/ip/firewall/address-list" to listOf(mapOf("list" to "bloques", "address" to "10.1.1.1")),
            ),
        ),
    )

    /**
     * The disabled flag of each filter rule, in router order; the seed sets none, yet the checks
     * below expect "false".
     */
    private fun disabled() = harness.router.rows("/ip/firewall/filter").map { it["disabled"] }

    @Test
    fun rulesToggledAndAddressListEdited() = with(harness) {
        signIn()
        addRouter()
        launch()
        openFromDrawer("Pare-feu")
        waitFor("forward → drop")
        // The rule's line joins its source address and its comment.
        waitFor("src 10.9.0.0/16  •  invités")

        // Index 1 is the forward drop rule's switch; only that rule's flag may change.
        compose.onAllNodes(isToggleable())[1].performClick()
        waitUntil { disabled() == listOf("false", "true") }
        compose.onAllNodes(isToggleable())[1].performClick()
        waitUntil { disabled() == listOf("false", "false") }

        type("Nom de la liste", "bloques")
        // The field is found by its placeholder; the spaces around the address test the trimming.
        type("192.168.1.10", " 10.2.2.2 ")
        click("Ajouter l’adresse")
        waitFor("Appliqué")
        // The new entry is appended after the seeded one in the same list.
        waitUntil { router.rows("/ip/firewall/address-list").map { it["list"] to it["address"] } == listOf("bloques" to "10.1.1.1", "bloques" to "10.2.2.2") }

        click("×") // 10.1.1.1, listed first
        waitUntil { router.rows("/ip/firewall/address-list").map { it["address"] } == listOf("10.2.2.2") }
        // The screen must drop the removed entry too, not just the router.
        waitUntil { !has("10.1.1.1") }
    }
}
