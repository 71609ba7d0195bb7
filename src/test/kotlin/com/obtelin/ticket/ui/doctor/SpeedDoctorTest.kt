package com.obtelin.ticket.ui.doctor

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obtelin.ticket.testing.AppHarness
import com.obtelin.ticket.ui.remote.openDrawerFromLauncher
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import stubs.RouterOsStub

/** Speed doctor, from the drawer: the router measures its line, a network-wide queue is found, its fix disables it. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class SpeedDoctorTest {
    @get:Rule
    val app = AppHarness(
        RouterOsStub(
            user = "admin", password = "secret", identity = "Boutique",
            seed = mapOf(
                "/ip/dhcp-client" to listOf(mapOf("interface" to "ether1")),
                "/ip/address" to listOf(mapOf("address" to "192.168.88.1/24", "network" to "192.168.88.0", "interface" to "ether2")),
                "/queue/simple" to listOf(
                    mapOf("name" to "limite", "target" to "192.168.88.0/24", "max-limit" to "10M/10M"),
                    mapOf("name" to "client-7", "target" to "192.168.88.7/32", "max-limit" to "2M/2M"),
                ),
            ),
        ),
    )

    @Test
    fun measuresThenLiftsTheCapThatThrottlesEveryone() {
        app.signIn()
        app.addRouter()
        app.launch().openDrawerFromLauncher()
        app.drawer("Diagnostic du débit")

        // The modem line runs at 40 Mb/s; the queue on the whole LAN caps everyone at 10.
        app.waitFor("Débit Internet du routeur : 39.9 Mb/s")
        app.waitFor("Des limites brident tout le réseau")
        app.waitFor("File « limite » plafonne à 10 Mb/s")
        // The fix button of that finding's card (others, e.g. FastTrack, have their own).
        app.compose.onNode(hasText("Corriger") and hasClickAction() and hasParent(hasAnyChild(hasText("File « limite » plafonne à 10 Mb/s"))))
            .performScrollTo().performClick()
        app.waitFor("Correction appliquée : File « limite » plafonne à 10 Mb/s.")
        app.waitUntil { !app.has("File « limite » plafonne à 10 Mb/s") }
        // Only the whole-network queue goes; a client's own queue stays.
        assertEquals(mapOf("limite" to "true", "client-7" to "false"),
            app.router.rows("/queue/simple").associate { it["name"] to it["disabled"] })
    }
}
