/*
 * Runs the router doctor from the router's details against a stub seeded with a full LAN, a
 * disabled masquerade rule, DNS servers and a disabled NTP client. The test expects the checkup to
 * end with its error message. It then reads the stub to show that the NAT rule and the NTP client
 * kept their seeded values.
 */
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

/**
 * Router doctor, from the router's details: the checkup reads the router's ping times with duration
 * patterns that the first commit leaves blank, so a checkup whose ping answers stops with its error
 * and nothing on the router is touched.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class RouterDoctorTest {
    /**
     * The pool, DHCP server, NAT, DNS and NTP rows give the checkup a LAN to read; only the NAT
     * and NTP rows are asserted afterwards.
     */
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
    fun checkupStopsAtThePingTimesAndRepairsNothing() {
        // The load is set before sign-in, so every call the app makes sees 12.
        app.router.cpuLoad = 12
        app.signIn()
        app.addRouter()
        app.launch()
        app.click("Détails")
        app.clickButton("Réparer")

        // The 30-second timeout covers the reads the checkup makes before it stops; substring
        // matching is needed because the error text follows this prefix.
        app.waitFor("Analyse impossible : ", substring = true, timeoutMs = 30_000)
        // single() also fails if a NAT rule was added, so this checks both that no rule appeared
        // and that the seeded one is still disabled.
        assertEquals("true", app.router.rows("/ip/firewall/nat").single()["disabled"])
        // The NTP client is read through the stub's print command and must still say no.
        assertEquals("no", app.router.call("/system/ntp/client/print").single()["enabled"])
    }
}
