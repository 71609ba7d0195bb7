/*
 * Checks the DNS screen against a router seeded with one server, one static name and one cache
 * entry. Servers live in one comma-separated field, so adding one appends to it and removing one
 * rewrites it. A duplicate static name shows the router's own error, and flushing must empty the
 * cache table.
 */
package com.obtelin.ticket.ui.network

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obtelin.ticket.testing.AppHarness
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import stubs.RouterOsStub

/** DNS screen, from the drawer: servers and static names added and removed, a name refused twice, cache flushed. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = NETWORK_TEST_SCREEN)
class DnsScreenTest {
    @get:Rule
    val harness = AppHarness(
        RouterOsStub(
            user = "admin", password = "secret", identity = "Boutique",
            seed = mapOf(
                "/ip/dns" to listOf(mapOf("servers" to "8.8.8.8", "allow-remote-requests" to "true")),
                "/ip/dns/static" to listOf(mapOf("name" to "nas.lan", "address" to "192.168.88.20")),
                "/ip/dns/cache" to listOf(mapOf("name" to "example.com", "data" to "93.184.216.34")),
            ),
        ),
    )

    @Test
    fun serversNamesAndCache() = with(harness) {
        signIn()
        addRouter()
        launch()
        openFromDrawer("DNS")
        waitFor("nas.lan")

        type("Serveur DNS (ex. 1.1.1.1)", "1.1.1.1")
        click("Ajouter le serveur")
        waitUntil { router.rows("/ip/dns").single()["servers"] == "8.8.8.8,1.1.1.1" }
        click("Supprimer") // the first server, 8.8.8.8
        // Removing rewrites the field with only the remaining server.
        waitUntil { router.rows("/ip/dns").single()["servers"] == "1.1.1.1" }

        // A name the router already has is refused, and the router's message is shown.
        type("Nom (ex. imprimante.lan)", "nas.lan")
        type("Adresse IP", "192.168.88.21")
        click("Ajouter le nom")
        // Only part of the router's error text is matched.
        waitFor("already have item", substring = true)

        // Only the name is replaced; the address typed before is kept.
        type("Nom (ex. imprimante.lan)", "imprimante.lan", replace = true)
        click("Ajouter le nom")
        waitFor("imprimante.lan")
        click("×") // nas.lan, listed first
        // The address kept from the refused entry is stored with imprimante.lan, and nas.lan is
        // gone.
        waitUntil { router.rows("/ip/dns/static").map { it["name"] to it["address"] } == listOf("imprimante.lan" to "192.168.88.21") }

        click("Vider le cache DNS")
        waitFor("Cache DNS vidé.")
        // The cache is checked on the router once the screen confirms the flush.
        waitUntil { router.rows("/ip/dns/cache").isEmpty() }
    }
}
