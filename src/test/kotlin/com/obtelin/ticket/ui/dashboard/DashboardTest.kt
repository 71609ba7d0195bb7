package com.obtelin.ticket.ui.dashboard

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obtelin.ticket.data.repository.TicketRepository
import com.obtelin.ticket.domain.model.Ticket
import com.obtelin.ticket.domain.model.TicketCredentialType
import com.obtelin.ticket.domain.model.TicketStatus
import com.obtelin.ticket.testing.AppHarness
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class DashboardTest {
    @get:Rule
    val app = AppHarness()

    @Test
    fun dashboardShowsTheRouterItsSalesOfTodayAndItsTilesOpenTheirScreens() {
        app.signIn()
        val saved = app.addRouter("Magasin")
        app.router.cpuLoad = 37
        // Two tickets sold today on this router (sales as a restored backup records them).
        val now = System.currentTimeMillis()
        app.koin<TicketRepository>().restoreTickets(listOf(1000.0, 500.0).mapIndexed { i, price ->
            Ticket("t$i", "p1", "1 heure", "v$i", "v$i", TicketCredentialType.VOUCHER_CODE, TicketStatus.USED, now, price = price, routerId = saved.id)
        })
        app.launch()
        app.click("Magasin") // the launcher's card opens the dashboard

        // Identity from /system/identity (the saved name is another), CPU and memory from /system/resource.
        app.waitFor("Boutique")
        app.waitFor("37%")
        val res = app.router.call("/system/resource/print").single()
        val total = res.getValue("total-memory").toLong()
        val memory = (total - res.getValue("free-memory").toLong()) * 100 / total
        app.waitFor("$memory%")
        app.waitFor("1 500", substring = true)
        // Uptime in the router's own format, e.g. 12s or 1m3s.
        val uptime = Regex("^(\\d+[wdhm])*\\d+s$")
        app.waitUntil { texts().any { uptime.matches(it) } }

        // A quick tile leads to its screen.
        app.click("Outils")
        app.waitFor("Host / IP")
    }

    private fun texts(): List<String> = app.compose.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true)
        .fetchSemanticsNodes().flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
}
