package com.obtelin.ticket.ui.network

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.testing.AppHarness
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import stubs.RouterOsStub

/** LAN devices, from the drawer: devices from the leases, one published with temporary access, its address copied, its access made permanent. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = NETWORK_TEST_SCREEN)
class LanDevicesTest {
    @get:Rule
    val harness = AppHarness(
        RouterOsStub(
            user = "admin", password = "secret", identity = "Boutique",
            seed = mapOf(
                "/ip/address" to listOf(mapOf("address" to "192.168.88.1/24", "interface" to "ether2")),
                "/ip/dhcp-server/lease" to listOf(
                    mapOf("address" to "127.0.0.201", "mac-address" to "AA:BB:CC:00:00:20", "host-name" to "camera"),
                    mapOf("address" to "192.168.88.30", "mac-address" to "AA:BB:CC:00:00:30", "host-name" to "pc", "comment" to "Caisse"),
                ),
            ),
        ),
    )

    @Test
    fun devicesPublishedCopiedAccess() = with(harness) {
        signIn()
        addRouter()
        runBlocking { koin<RouterRepository>().pushLocalRoutersToCloud().getOrThrow() }
        launch()
        openFromDrawer("Appareils du réseau local")
        waitFor("camera")
        waitFor("Caisse")
        waitFor("0/10 équipements publiés")

        click("Publier")
        waitFor("Publier un équipement")
        click("HTTP")
        compose.onAllNodesWithText("Publier").onLast().performClick()
        waitFor("« camera » publié.")
        waitFor("Accès temporaire actif")
        waitFor("1/10 équipements publiés")
        val routerId = cloud.accountRouters().keys.single()
        assertEquals(listOf("camera", "127.0.0.201", 80, "http"), cloud.vpsDevices.of(routerId).values.single())
        check(router.rows("/system/scheduler").single()["name"] == "jpc-temp-dev-1")

        click("Copier")
        waitFor("Adresse copiée.")
        val clipboard = ApplicationProvider.getApplicationContext<Context>().getSystemService(ClipboardManager::class.java)
        assertEquals("http://127.0.0.1:20001", clipboard!!.primaryClip?.getItemAt(0)?.text.toString())

        click("Accès")
        click("Permanent")
        waitFor("Accès mis à jour.")
        waitUntil { router.rows("/system/scheduler").isEmpty() }
        check(!has("Accès temporaire actif"))

        // Opening a device (its SSH tunnel across the router, then the browser) is not run here: under
        // ui-test the screen's coroutine comes back from the tunnel on an IO thread, where navigating fails.
    }
}
