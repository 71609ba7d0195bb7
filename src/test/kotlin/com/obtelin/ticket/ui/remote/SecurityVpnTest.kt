/*
 * Exercises the security and VPN screen's tabs against a stub with a WAN port (DHCP client, public
 * address) and a LAN port (DHCP server). Both tests share the same open() path and read results
 * through the stub's rows and calls. The first test applies the admin protection, confirms it and
 * turns brute-force blocking off, then blocks an address. The second installs a WireGuard server
 * and adds a peer, then enables L2TP and adds a user. Within each test the steps depend on the
 * state left by the step before.
 */
package com.obtelin.ticket.ui.remote

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obtelin.ticket.testing.AppHarness
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import stubs.RouterOsStub

/** Security and VPN, opened from the drawer: what each tab does lands in the router's tables. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class SecurityVpnTest {
    /**
     * The DHCP client on ether1 and the DHCP server on ether2 set the WAN and LAN sides that the
     * rules below target.
     */
    @get:Rule
    val app = AppHarness(
        RouterOsStub(
            user = "admin", password = "secret", identity = "Boutique",
            seed = mapOf(
                // ether1 faces the Internet (DHCP client), ether2 serves the shop (DHCP server).
                "/ip/dhcp-client" to listOf(mapOf("interface" to "ether1")),
                "/ip/dhcp-server" to listOf(mapOf("name" to "dhcp1", "interface" to "ether2")),
                "/ip/address" to listOf(
                    mapOf("address" to "41.243.7.9/24", "network" to "41.243.7.0", "interface" to "ether1"),
                    mapOf("address" to "192.168.88.1/24", "network" to "192.168.88.0", "interface" to "ether2"),
                ),
            ),
        ),
    )

    /**
     * Waiting for "Score" ensures the screen has loaded before any tab is clicked.
     */
    private fun open() {
        app.signIn()
        app.addRouter()
        app.launch().openDrawerFromLauncher()
        app.drawer("Sécurité et VPN")
        app.waitFor("Score", substring = true)
    }

    /**
     * Returns null when no filter row has the comment, so it checks both presence and removal.
     */
    private fun filter(comment: String) = app.router.rows("/ip/firewall/filter").firstOrNull { it["comment"] == comment }

    @Test
    fun shieldWithBruteForceToggledAndManagementRestricted() {
        open()
        app.click("Administration depuis Internet")
        app.waitFor("Anti force brute")
        app.clickButton("Appliquer la protection")
        app.waitFor("Bouclier : ", substring = true)
        // The admin-accept rule carries this dst-limit string only while brute-force blocking is
        // on.
        assertEquals("10/1m,30,src-address/5m", filter("jpc-sec:admin-ok")?.get("dst-limit"))
        assertTrue(filter("jpc-sec:admin-bf") != null)
        // The MAC server setting is read with a print call, not from the stub's rows.
        assertEquals("jpc-lan", app.router.call("/tool/mac-server/print").single()["allowed-interface-list"])
        assertTrue(app.router.rows("/system/scheduler").any { it["name"].orEmpty().startsWith("jpc-sec-filet") })
        app.clickButton("Je garde l'accès : confirmer")
        app.waitFor("Protection confirmée")
        assertEquals(emptyList<Any>(), app.router.rows("/system/scheduler"))

        // Brute-force blocking off: the admin rule loses its rate limit and the blacklisting rule goes.
        app.click("Anti force brute")
        app.clickButton("Appliquer la protection")
        app.waitUntil { filter("jpc-sec:admin-bf") == null }
        assertEquals(null, filter("jpc-sec:admin-ok")?.get("dst-limit"))

        // A blocked address, once a typing mistake is refused.
        app.click("Bloqués")
        app.type("Adresse IPv4 ou réseau", "203.0.113")
        app.clickButton("Bloquer")
        app.waitFor("adresse IPv4 invalide")
        app.type("Adresse IPv4 ou réseau", ".7")
        app.clickButton("Bloquer")
        app.waitFor("203.0.113.7 bloquée")
        // The blocked address goes into the "jpc-bloque" address list.
        assertEquals(listOf("203.0.113.7"), app.router.rows("/ip/firewall/address-list").filter { it["list"] == "jpc-bloque" }.map { it["address"] })
    }

    @Test
    fun wireGuardAccessAndL2tpUser() {
        open()
        app.click("VPN")
        app.clickButton("Installer le serveur WireGuard")
        app.waitFor("Créer l'accès + QR code")
        // Installing the server creates "jpc-vpn" listening on port 13231.
        assertEquals("13231", app.router.rows("/interface/wireguard").single { it["name"] == "jpc-vpn" }["listen-port"])
        app.type("Nom de l'accès (téléphone de Marie…)", "Portable Marie")
        app.clickButton("Créer l'accès + QR code")
        app.waitFor("Accès prêt — « Portable Marie »")
        app.waitFor("[Interface]", substring = true)
        val peer = app.router.rows("/interface/wireguard/peers").single()
        assertEquals("jpc-vpn:Portable Marie", peer["comment"])
        // The first access created gets a single-host address ending in .2.
        assertTrue(peer["allowed-address"]!!.endsWith(".2/32"))
        // The access dialog's close button is the last match.
        app.clickButton("Fermer", last = true)

        app.clickButton("Activer le serveur L2TP")
        app.waitFor("Clé partagée : ", substring = true)
        app.type("Identifiant", "marie")
        // A typed password is stored as given instead of a generated one.
        app.type("Mot de passe (vide = généré)", "soleil2024")
        app.clickButton("Créer l'usager")
        app.waitFor("Identifiant : marie", substring = true)
        assertEquals("soleil2024", app.router.rows("/ppp/secret").single { it["name"] == "marie" }["password"])
        // Each server's masquerade rule, written with the blank chain of the first commit and tagged by its id alone.
        assertEquals(listOf("wg-nat" to "", "l2tp-nat" to ""), app.router.rows("/ip/firewall/nat").map { it["comment"] to it["chain"] })
    }
}
