package com.obtelin.ticket.ui.dashboard

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.testing.AppHarness
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

/** The launcher (the first screen after sign-in) and the routers list: two routers, the stand-in and one where nothing answers. */
@RunWith(AndroidJUnit4::class)
// A wide screen: under Robolectric, on a 411dp-wide one, an AlertDialog holding a text field (the rename dialog) is
// measured and laid out again on every pass, so Compose never goes idle while it shows.
@Config(qualifiers = "sw600dp-w800dp-h1280dp-xhdpi")
class LauncherTest {
    @get:Rule
    val app = AppHarness()
    private val repo get() = app.koin<RouterRepository>()

    /** Saves « Dépôt » (nothing answers at port 1) and « Centre » (the stand-in, active), both in the account. */
    private fun twoRouters(remoteHost: String? = null) = repo.save("Dépôt", app.router.host, "admin", "secret", port = 1).also {
        app.addRouter("Centre").let { if (remoteHost != null) repo.saveRouter(it.copy(remoteHost = remoteHost)) }
        runBlocking { repo.pushLocalRoutersToCloud().getOrThrow() }
        assertEquals(2, app.cloud.accountRouters().size)
    }

    /** The reachability pill shown on [name]'s card. */
    private fun pill(name: String) = app.texts().dropWhile { it != name }.first { it == "En ligne" || it == "Hors ligne" }

    @Test
    fun launcherProbesPollsRenamesAndRemovesARouterFromTheAccount() {
        app.signIn()
        val depot = twoRouters()
        app.router.cpuLoad = 10
        app.launch()
        app.waitFor("CPU 10%", substring = true) // the stand-in's live info on its card
        assertEquals("En ligne", pill("Centre"))
        assertEquals("Hors ligne", pill("Dépôt"))
        // The background poll brings the router's new load in.
        app.router.cpuLoad = 55
        app.waitFor("CPU 55%", substring = true)
        // A long press renames the tile.
        app.compose.onNodeWithText("Dépôt").performTouchInput { longClick() }
        app.compose.onNode(hasSetTextAction() and hasText("Dépôt")).performTextReplacement("Entrepôt")
        app.click("Enregistrer")
        app.waitFor("Entrepôt")
        assertEquals("Entrepôt", repo.getRouter(depot.id)?.name)
        // The search keeps the named router; its card's delete removes it here and from the account.
        app.compose.onNode(hasSetTextAction() and hasText("Rechercher un routeur")).performTextInput("entrep")
        app.waitUntil { !app.has("Centre") }
        app.click("Supprimer")
        app.click("Retirer du compte")
        app.waitUntil { app.cloud.accountRouters().size == 1 }
        assertEquals(listOf("Centre"), repo.listRouters().map { it.name })
        app.waitUntil { !app.has("Entrepôt") }
    }

    @Test
    fun routersListTogglesRemoteSelectsAndDeletesOnThisPhoneOnly() {
        app.signIn()
        val depot = twoRouters(remoteHost = app.router.host)
        app.launch()
        app.click("Centre") // the launcher's card opens the dashboard, with the drawer
        app.drawer("Routeurs")
        // The active router's switch turns its remote mode on.
        app.waitFor("Mode local")
        app.compose.onNode(isToggleable()).performClick()
        app.waitFor("Mode distant")
        assertEquals(true, repo.activeRouter?.useRemote)
        // « Définir comme actif » on the other card makes it the active one.
        app.click("Définir comme actif")
        app.waitUntil { repo.activeRouter?.id == depot.id }
        app.waitUntil { !app.has("Mode distant") }
        // Its delete (cards in name order: Centre, Dépôt) takes it off this phone only, into the bin.
        app.compose.onAllNodesWithText("Supprimer")[1].performClick()
        app.waitFor("Supprimer le routeur")
        app.compose.onAllNodesWithText("Supprimer").onLast().performClick()
        app.waitUntil { repo.listRouters().size == 1 }
        assertEquals(listOf("Centre"), repo.listRouters().map { it.name })
        assertEquals(listOf(depot.id), repo.deletedRouters().map { it.config.id })
        assertEquals(2, app.cloud.accountRouters().size)
    }

    @Test
    fun routersAnnouncedOnTheLanAreIgnoredOrAdded() {
        app.signIn()
        app.addRouter("Centre")
        // Two routers announce themselves (MNDP) to the app's discovery socket while the launcher scans.
        val announce = Thread {
            DatagramSocket().use { s ->
                while (!Thread.interrupted()) {
                    for ((last, name) in listOf(251 to "Annexe", 252 to "Kiosque")) {
                        val tlv = listOf(1 to byteArrayOf(2, 0, 0, 0, 0, last.toByte()), 5 to name.toByteArray(), 17 to byteArrayOf(127, 0, 0, last.toByte()))
                        val packet = byteArrayOf(0, 0, 0, 0) + tlv.flatMap { (t, v) -> listOf(0, t, 0, v.size).map { it.toByte() } + v.toList() }
                        s.send(DatagramPacket(packet, packet.size, InetAddress.getLoopbackAddress(), 5678))
                    }
                    runCatching { Thread.sleep(200) }.onFailure { return@use }
                }
            }
        }.apply { start() }
        try {
            app.launch()
            app.waitFor("Kiosque")
            app.compose.onAllNodesWithText("ignorer")[1].performClick()
            app.waitUntil { !app.has("Kiosque") }
            assertEquals(setOf("0200000000FC"), app.koin<AppPreferences>().ignoredLanRouters)
            // « Ajouter » opens the router setup on the announced address.
            app.click("Ajouter")
            app.waitFor("127.0.0.251")
        } finally {
            announce.interrupt()
        }
    }
}
