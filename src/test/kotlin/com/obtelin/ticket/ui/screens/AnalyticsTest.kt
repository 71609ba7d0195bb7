/*
 * Seeds three used tickets sold today on one site (two "1 heure" at 500 by Awa, one "1 jour" at
 * 2000 by Ben) straight into the repository before launch, then opens that site's Analyses screen.
 * The totals shown are checked as the operator and plan filters change. The report's shared PDF is
 * checked through the chooser intent that Robolectric records.
 */
package com.obtelin.ticket.ui.screens

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obtelin.ticket.data.repository.TicketRepository
import com.obtelin.ticket.domain.model.Ticket
import com.obtelin.ticket.domain.model.TicketCredentialType
import com.obtelin.ticket.domain.model.TicketStatus
import com.obtelin.ticket.testing.AppHarness
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.PdfDocumentStub

/**
 * Analytics (dashboard → Analyses): the performance report of the site over the last 7 days from
 * the sales recorded, narrowed by operator and by plan, and shared as a PDF.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi", shadows = [PdfDocumentStub::class])
class AnalyticsTest {
    @get:Rule
    val app = AppHarness()

    /**
     * Looked up on each use, so it always finds the report's scrollable list as currently
     * composed.
     */
    private val list get() = app.compose.onNode(hasScrollToNodeAction())

    /** Scrolls the report down to [text]. */
    private fun seeBelow(text: String) {
        list.performScrollToNode(hasText(text, substring = true))
        app.waitFor(text, substring = true)
        // Scrolling back to the first item leaves the list at its top before the next step.
        list.performScrollToIndex(0)
    }

    private fun choose(field: String, option: String) {
        app.click(field)
        app.click(option)
    }

    @Test
    fun reportBySiteOperatorAndPlan() {
        app.signIn()
        val site = app.addRouter("Magasin")
        // Three tickets sold today on this site, by two operators.
        val now = System.currentTimeMillis()
        app.koin<TicketRepository>().restoreTickets(
            listOf(Triple("1 heure", 500.0, "Awa"), Triple("1 heure", 500.0, "Awa"), Triple("1 jour", 2000.0, "Ben")).mapIndexed { i, (plan, price, who) ->
                Ticket("t$i", plan, plan, "v$i", "v$i", TicketCredentialType.VOUCHER_CODE, TicketStatus.USED, now, price = price, routerId = site.id, operatorId = who)
            },
        )
        app.launch()
        app.click("Magasin")
        app.click("Analyses")
        app.waitFor("Statistiques de Magasin")
        // All three tickets: 500 + 500 + 2000 = 3000.00.
        app.waitFor("3000.00", substring = true)
        // Ranked by revenue, not count: "1 jour" (one ticket, 2000) beats "1 heure" (two tickets,
        // 1000).
        seeBelow("Forfait le plus vendu : 1 jour (1 tickets, 2000.00")

        choose("Opérateur", "Awa")
        // Awa only: 500 + 500 = 1000.00.
        app.waitFor("1000.00", substring = true)
        choose("Forfait", "1 jour")
        // Awa sold no "1 jour" ticket, so both filters together leave nothing.
        seeBelow("Aucune vente sur la période.")
        choose("Opérateur", "Tous")
        // Operator reset while the plan stays "1 jour": only Ben's 2000.00 sale.
        app.waitFor("2000.00", substring = true)

        // The report shared as a PDF, through the system's chooser.
        list.performScrollToNode(hasText("Partager le PDF"))
        app.click("Partager le PDF")
        // The first activity started is the system chooser; the actual send intent is carried in
        // its EXTRA_INTENT.
        val chooser = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("application/pdf", send.type)
        // The shared file's name is expected to start with "Rapport-".
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.lastPathSegment!!.startsWith("Rapport-"))
    }
}
