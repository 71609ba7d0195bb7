package com.obtelin.ticket.ui.network

import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.testing.AppHarness
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.RouterOsStub

/** LAN devices, from the drawer: devices from the leases, one published with temporary access, its address copied, its access made permanent, opened through the router. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = NETWORK_TEST_SCREEN)
class LanDevicesTest {
    // The screens' coroutines are queued and run on the main thread when the test waits for the app,
    // as on a device, where their scope runs on the main dispatcher. With ui-test's default
    // (unconfined) dispatcher a coroutine goes on in the thread that ends its IO work, and the
    // screen's navigation to the browser refuses that thread.
    private val effects = StandardTestDispatcher()

    @get:Rule
    val harness = AppHarness(
        effectContext = effects,
        router = RouterOsStub(
            user = "admin", password = "secret", identity = "Boutique",
            seed = mapOf(
                "/ip/address" to listOf(mapOf("address" to "192.168.88.1/24", "interface" to "ether2")),
                // The published device's forwarding rule, as the VPS leaves it: closed.
                "/ip/firewall/nat" to listOf(mapOf("chain" to "dstnat", "action" to "dst-nat", "comment" to "jpc-dev-1", "disabled" to "true")),
                "/ip/dhcp-server/lease" to listOf(
                    mapOf("address" to "127.0.0.201", "mac-address" to "AA:BB:CC:00:00:20", "host-name" to "camera"),
                    mapOf("address" to "192.168.88.30", "mac-address" to "AA:BB:CC:00:00:30", "host-name" to "pc", "comment" to "Caisse"),
                ),
            ),
        ),
    )

    @Test
    fun devicesPublishedCopiedAccessOpened() = with(harness) {
        // The camera's web page, served on this machine as the router's LAN host 127.0.0.201:80.
        val camera = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        camera.createContext("/") { it.sendResponseHeaders(200, 0); it.responseBody.use { b -> b.write("<h1>Caméra IP</h1>".toByteArray()) } }
        camera.start()
        router.lanHosts["127.0.0.201:80"] = camera.address.port
        signIn()
        addRouter()
        runBlocking { koin<RouterRepository>().pushLocalRoutersToCloud().getOrThrow() }
        launch()
        openLanDevices()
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
        assertEquals("false", router.rows("/ip/firewall/nat").single()["disabled"])

        click("Copier")
        waitFor("Adresse copiée.")
        val clipboard = ApplicationProvider.getApplicationContext<Context>().getSystemService(ClipboardManager::class.java)
        assertEquals("http://127.0.0.1:20001", clipboard!!.primaryClip?.getItemAt(0)?.text.toString())

        click("Accès")
        click("Permanent")
        waitFor("Accès mis à jour.")
        waitUntil { router.rows("/system/scheduler").isEmpty() }
        check(!has("Accès temporaire actif"))

        // The camera does not answer on this network: it opens through an SSH tunnel across the
        // router, in the app's browser, whose page is the camera's own.
        click("Ouvrir")
        waitFor("relais ObteLin", substring = true)
        val url = shadowOf(webView()).lastLoadedUrl
        check(url.startsWith("http://127.0.0.1:")) { url }
        assertEquals("<h1>Caméra IP</h1>", URL(url).readText())
        camera.stop(0)
    }

    /**
     * From the router's details to its LAN devices through the drawer, as [openFromDrawer] does, but
     * scrolling the drawer by its scroll action and waiting for it: with queued coroutines the scroll
     * runs only while the test waits, which performScrollTo does not.
     */
    private fun AppHarness.openLanDevices() {
        val label = "Appareils du réseau local"
        click("Détails")
        waitUntil { compose.onAllNodesWithContentDescription("Menu").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Menu").performClick()
        waitFor(label)
        val entry = compose.onAllNodesWithText(label).onLast()
        val drawer = compose.onAllNodes(hasScrollAction() and hasAnyDescendant(hasText(label))).onLast()
        fun below() = entry.fetchSemanticsNode().let { it.positionInRoot.y + it.size.height } -
            drawer.fetchSemanticsNode().let { it.positionInRoot.y + it.size.height }
        drawer.performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, below() + 100f) }
        waitUntil { below() <= 0f }
        entry.performClick()
        compose.waitForIdle()
    }

    /** The browser screen's web view, in the resumed activity. */
    private fun webView(): WebView {
        val activity = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).single()
        fun find(view: View): WebView? = view as? WebView ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(activity.window.decorView)!!
    }
}
