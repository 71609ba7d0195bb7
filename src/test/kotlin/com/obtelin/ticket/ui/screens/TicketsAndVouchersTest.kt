/*
 * Exercises the ticket list and the voucher print screen against a router stub seeded with eight
 * hotspot users. Each test starts with openTickets, which signs in, adds the router, launches the
 * app and opens the Tickets tab. It then waits for "8 / 8", so every seeded user is listed before
 * the test acts. list() finds the scrollable list again on each call, and each target is scrolled
 * to before it is clicked or read. Results are checked where they land: the TicketRepository
 * register, the router's rows, the preview WebView's data, the exported xlsx in the cache, and the
 * shadow Bluetooth socket's bytes.
 */
package com.obtelin.ticket.ui.screens

import android.bluetooth.BluetoothManager
import android.webkit.WebView
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import com.obtelin.ticket.data.repository.TicketRepository
import com.obtelin.ticket.domain.model.TicketStatus
import com.obtelin.ticket.platform.SecureStorage
import com.obtelin.ticket.testing.AppHarness
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBluetoothDevice
import stubs.RouterOsStub
import java.io.File
import java.util.UUID
import java.util.zip.ZipFile

/**
 * The router's tickets, filtered by status, sold and invalidated from the ticket list; then the voucher print
 * screen's six-card preview, its selection toolbar and footer, and its Excel export.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class TicketsAndVouchersTest {
    /**
     * The names run from T-101 to T-108.
     */
    private val names = (1..8).map { "T-10$it" }

    /**
     * Every seeded user has its name as its password and the same batch comment. Only index 7
     * (T-108) is disabled.
     */
    @get:Rule
    val harness = AppHarness(
        router = RouterOsStub(
            user = "admin", password = "secret", identity = "Boutique",
            seed = mapOf("/ip/hotspot/user" to names.mapIndexed { i, n ->
                mapOf("name" to n, "password" to n, "profile" to "default", "comment" to "vc-001-01.01.25", "disabled" to (i == 7).toString())
            }),
        ),
    )

    /**
     * The "8 / 8" wait ensures all eight seeded users are loaded before any test acts.
     */
    private fun openTickets() {
        harness.signIn()
        harness.addRouter()
        harness.launch()
        harness.click("Détails")
        harness.click("Tickets") // the bottom bar
        harness.waitFor("8 / 8")
    }

    /**
     * The first node with a scroll-to-index action is taken as the ticket list. It is looked up
     * afresh each time.
     */
    private fun list() = harness.compose.onAllNodes(hasScrollToIndexAction()).onFirst()

    @Test
    fun ticketsAreFilteredByStatusAndSold() {
        openTickets()
        // The "Invalidé" filter leaves one of eight, the disabled T-108, hence "1 / 8".
        harness.click("Invalidé")
        harness.waitFor("1 / 8")
        list().performScrollToNode(hasText("Vendre T-108"))
        list().performScrollToNode(hasText("Tous"))
        harness.click("Tous")
        list().performScrollToNode(hasText("8 / 8"))

        // T-101 is sold with amount 500, an operator, a reference and a transaction number.
        list().performScrollToNode(hasText("Vendre T-101"))
        harness.click("Vendre T-101")
        harness.type("Montant payé", "500", replace = true)
        harness.type("Opérateur", "Orange Money")
        harness.type("Référence", "CMD-42")
        harness.type("N° de transaction", "TX-9001")
        harness.click("Enregistrer la vente")
        // The list reloads after the sale and that clears its message, so the sale is awaited in the register.
        harness.waitUntil { harness.koin<TicketRepository>().listTickets().any { it.username == "T-101" && it.status == TicketStatus.USED } }
        // single() fails if the register holds T-101 more than once.
        val sold = harness.koin<TicketRepository>().listTickets().single { it.username == "T-101" }
        assertEquals(TicketStatus.USED, sold.status)
        // A delta of 0.0 demands exactly the typed 500.
        assertEquals(500.0, sold.price, 0.0)
        // The value typed in "Opérateur" is stored as operatorId.
        assertEquals("Orange Money", sold.operatorId)
        // The transaction number is kept inside the ticket's comment.
        assertTrue(sold.comment.contains("TX-9001"))

        // The register of this phone holds the sale alone, with its notice.
        list().performScrollToNode(hasText("Vendus (registre)"))
        harness.click("Vendus (registre)")
        // Only the one sale is in this phone's register, hence "1 / 1".
        harness.waitFor("1 / 1")
        assertTrue(harness.has("Registre des ventes de ce téléphone", substring = true))

        // Back on the router's tickets, the review button opens the voucher centre's selection and bulk actions.
        harness.click("Routeur (direct)")
        list().performScrollToNode(hasText("Revisar antes de enviar"))
        harness.click("Revisar antes de enviar")
        // The review view starts from the router's eight tickets.
        harness.waitFor("8 jeton(s) ·", substring = true)
    }

    @Test
    fun aLiveTicketIsInvalidatedOnTheRouter() {
        openTickets()
        // The first "Invalider" reached is clicked, so which ticket goes is not fixed in advance.
        list().performScrollToNode(hasText("Invalider"))
        harness.click("Invalider")
        // The card's ticket leaves the router's hotspot users, and the list read again shows the others.
        harness.waitUntil { harness.router.rows("/ip/hotspot/user").size == 7 }
        // The invalidated name is found as the only seeded name missing from the router; single()
        // fails unless exactly one is missing.
        val gone = names.single { n -> harness.router.rows("/ip/hotspot/user").none { it["name"] == n } }
        // The scroll is retried until the reloaded list shows "7 / 7".
        harness.waitUntil { runCatching { list().performScrollToNode(hasText("7 / 7")) }.isSuccess }
        assertFalse(harness.has(gone))
    }

    @Test
    fun vouchersArePreviewedSelectedAndExported() {
        openTickets()
        harness.click("Imprimer / exporter")
        // All eight tickets start selected.
        harness.waitFor("Sélection : 8 / 8")
        val list = list()
        list.performScrollToNode(hasText("Aperçu (6 premiers tickets)"))
        // The preview is loaded into the WebView after the screen appears, so this polls until the
        // sixth name, T-106, is present.
        harness.waitUntil { previewHtml()?.contains("T-106") == true }
        val preview = previewHtml()!!
        assertTrue(names.take(6).all { it in preview })
        // Only the first six are previewed, so T-107 and T-108 must be absent.
        assertFalse("T-107" in preview || "T-108" in preview)

        list.performScrollToNode(hasText("Aucun"))
        // "Aucun" empties the selection to 0; "Tout" then selects all 8 again.
        harness.click("Aucun")
        list.performScrollToNode(hasText("0 ticket(s) sélectionné(s)", substring = true))
        list.performScrollToNode(hasText("Tout"))
        harness.click("Tout")
        list.performScrollToNode(hasText("8 ticket(s) sélectionné(s)", substring = true))

        list.performScrollToNode(hasText("Tableau Excel (.xlsx)"))
        harness.click("Tableau Excel (.xlsx)")
        harness.waitFor("Tableau Excel exporté.")
        // The exported file name carries the ticket count, 8.
        val xlsx = File(ApplicationProvider.getApplicationContext<android.content.Context>().cacheDir, "ObteLin-tickets-8.xlsx")
        // An xlsx is a zip archive, and the first sheet's XML entry is read as text.
        val sheet = ZipFile(xlsx).use { zip -> zip.getInputStream(zip.getEntry("xl/worksheets/sheet1.xml")).readBytes().decodeToString() }
        assertTrue(names.all { it in sheet })

        // A ticket's own check box takes it out of the selection.
        list.performScrollToNode(hasText("T-103"))
        // The check box is the toggleable node that is a sibling of the "T-103" text. Unticking it
        // leaves 7 selected.
        harness.compose.onNode(isToggleable() and hasAnySibling(hasText("T-103"))).performClick()
        list.performScrollToNode(hasText("7 ticket(s) sélectionné(s)", substring = true))
    }

    @Test
    fun testPrintUsesThePaperWidthAndSaysWhyItFails() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        // The permission is granted so the app can connect to the bonded printer.
        shadowOf(app).grantPermissions(android.Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        val printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55").also { shadowOf(it).setName("XP-58") }
        shadowOf(adapter).setBondedDevices(setOf(printer))
        // The 48-column width is stored before the app opens, so the print reads it.
        harness.koin<SecureStorage>().put("pref_printer_width", "48")
        openTickets()
        list().performScrollToNode(hasText("Impression test"))
        harness.click("Impression test")
        harness.waitFor("Impression test réussie")
        // The shadow socket's output sink holds the bytes the test print wrote.
        val sink = shadowOf(printer.createRfcommSocketToServiceRecord(UUID.randomUUID())).outputStreamSink
        val printed = ByteArray(sink.available()).also { sink.read(it) }.decodeToString()
        // A run of 48 "=" is present and no run of 49, so the separator is exactly the configured
        // width.
        assertTrue("=".repeat(48) in printed && "=".repeat(49) !in printed)

        // Bluetooth is turned off: the print fails and the bar says why.
        shadowOf(adapter).setEnabled(false)
        harness.click("Impression test")
        harness.waitFor("Échec de l’impression test : Bluetooth désactivé", substring = true)
    }

    /** What the preview's WebView was last given to show. */
    private fun previewHtml(): String? {
        // single() requires exactly one resumed activity.
        val activity = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).single()
        // Depth-first search through the view tree returns the first WebView it meets.
        fun find(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        // The result is null when no WebView exists or the WebView has not yet loaded data.
        return find(activity.window.decorView)?.let { shadowOf(it).lastLoadDataWithBaseURL?.data }
    }
}
