/*
 * Checks the network map against a router seeded with three Ethernet ports and bridge1, a DHCP
 * client on ether1, bridge hosts on ether2 and ether3, two leases and two ARP entries. The counts
 * on screen follow from that seed: devices sit on ports by the bridge hosts' on-interface, and
 * only reachable ARP entries count as online. Renaming writes the lease's comment, so a device
 * with no lease cannot be renamed.
 */
package com.obtelin.ticket.ui.network

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obtelin.ticket.testing.AppHarness
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import stubs.RouterOsStub

/** Network map, from the drawer: the ports with the devices behind them (bridge hosts, leases, ARP), a device renamed into its lease. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = NETWORK_TEST_SCREEN)
class NetworkMapTest {
    @get:Rule
    val harness = AppHarness(
        RouterOsStub(
            user = "admin", password = "secret", identity = "Boutique",
            seed = mapOf(
                "/interface" to (1..3).map { mapOf("name" to "ether$it", "type" to "ether", "running" to "true") } +
                    mapOf("name" to "bridge1", "type" to "bridge", "running" to "true"),
                "/ip/dhcp-client" to listOf(mapOf("interface" to "ether1")),
                "/interface/bridge/host" to listOf(
                    mapOf("mac-address" to "AA:BB:CC:00:00:20", "on-interface" to "ether2", "interface" to "bridge1"),
                    mapOf("mac-address" to "AA:BB:CC:00:00:30", "on-interface" to "ether3", "interface" to "bridge1"),
                    mapOf("mac-address" to "AA:BB:CC:00:00:31", "on-interface" to "ether3", "interface" to "bridge1"),
                ),
                "/ip/dhcp-server/lease" to listOf(
                    mapOf("address" to "192.168.88.20", "mac-address" to "AA:BB:CC:00:00:20", "host-name" to "camera", "status" to "bound"),
                    mapOf("address" to "192.168.88.30", "mac-address" to "AA:BB:CC:00:00:30", "host-name" to "pc", "status" to "bound"),
                ),
                "/ip/arp" to listOf(
                    mapOf("address" to "192.168.88.20", "mac-address" to "AA:BB:CC:00:00:20", "interface" to "bridge1", "status" to "reachable"),
                    mapOf("address" to "192.168.88.31", "mac-address" to "AA:BB:CC:00:00:31", "interface" to "bridge1", "status" to "failed"),
                ),
            ),
        ),
    )

    @Test
    fun portsDevicesRename() = with(harness) {
        signIn()
        addRouter()
        launch()
        openFromDrawer("Carte réseau")
        waitFor("Boutique")
        // ether2 holds one device, the camera, whose ARP entry is reachable: 1 online.
        waitFor("1 appareil(s) · 1 en ligne")
        // ether3 holds two MACs: pc has a lease but no ARP entry, and the .31 device's ARP status
        // is failed, so 0 online.
        waitFor("2 appareil(s) · 0 en ligne")

        click("ether2")
        click("camera")
        click("Renommer")
        type("Nom de l'appareil", "Caméra entrée", replace = true)
        click("Enregistrer")
        waitFor("Appareil renommé : Caméra entrée")
        // The new name lands in the comment of the lease found by the camera's address.
        assertEquals("Caméra entrée", router.rows("/ip/dhcp-server/lease").single { it["address"] == "192.168.88.20" }["comment"])
        waitFor("Caméra entrée")

        // A device without a lease cannot be named in the router: the map says so.
        click("ether3")
        // The .31 device has no lease and is listed by its address, matched as part of a longer
        // line.
        click("192.168.88.31", substring = true)
        click("Renommer")
        type("Nom de l'appareil", "Imprimante", replace = true)
        click("Enregistrer")
        // With no lease to write into, the map reports the missing DHCP lease instead.
        waitFor("aucun bail DHCP", substring = true)
    }
}
