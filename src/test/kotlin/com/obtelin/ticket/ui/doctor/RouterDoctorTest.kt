package com.obtelin.ticket.ui.doctor

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obtelin.ticket.testing.AppHarness
import com.obtelin.ticket.ui.remote.clickButton
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import stubs.RouterOsStub

/** Router doctor, from the router's details: the checkup finds sharing off and the clock unsynced; the repair heals both. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class RouterDoctorTest {
    @get:Rule
    val app = AppHarness(
        RouterOsStub(
            user = "admin", password = "secret", identity = "Boutique",
            seed = mapOf(
                "/ip/dhcp-client" to listOf(mapOf("interface" to "ether1")),
                "/ip/address" to listOf(mapOf("address" to "192.168.88.1/24", "network" to "192.168.88.0", "interface" to "ether2")),
                "/ip/pool" to listOf(mapOf("name" to "pool1", "ranges" to "192.168.88.10-192.168.88.254")),
                "/ip/dhcp-server" to listOf(mapOf("name" to "dhcp1", "interface" to "ether2", "address-pool" to "pool1")),
                "/ip/firewall/nat" to listOf(mapOf("chain" to "srcnat", "action" to "masquerade", "out-interface" to "ether1", "disabled" to "true")),
                "/ip/dns" to listOf(mapOf("servers" to "1.1.1.1", "allow-remote-requests" to "yes")),
                "/system/ntp/client" to listOf(mapOf("enabled" to "no")),
            ),
        ),
    )

    @Test
    fun checkupFindsWhatIsBrokenAndTheRepairHealsIt() {
        app.router.cpuLoad = 12
        app.signIn()
        app.addRouter()
        app.launch()
        app.click("Détails")
        app.clickButton("Réparer")

        // The internet test runs from the router; what is broken comes from its tables.
        app.waitFor("En ligne · 13 ms", timeoutMs = 30_000)
        app.waitFor("Règle de partage désactivée : les clients n'ont pas Internet")
        app.waitFor("À l'heure mais sans synchronisation (NTP coupé) : elle dérivera après un redémarrage")
        app.waitFor("1 panne(s) · 1 point(s) douteux")
        app.clickButton("🩺 Réparer seulement ce qui ne va pas (2)")
        app.waitFor("Vérifié : 2 point(s) guéri(s) · tout fonctionne", timeoutMs = 30_000)
        app.waitFor("Tout fonctionne")
        assertEquals("false", app.router.rows("/ip/firewall/nat").single()["disabled"])
        assertEquals("true", app.router.call("/system/ntp/client/print").single()["enabled"])
    }
}
