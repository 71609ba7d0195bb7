package com.obtelin.ticket.ui.screens

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obtelin.ticket.data.repository.PlanRepository
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.domain.model.InternetPlan
import com.obtelin.ticket.testing.AppHarness
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import stubs.RouterOsStub

/**
 * The ticket wizard (Tickets → Nouveaux tickets): a batch for a plan saved on the router becomes
 * that many hotspot users with the plan's profile, the month's quota is reserved on the account's
 * VPS, and a count outside 1..200 is refused.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class TicketWizardTest {
    @get:Rule
    val app = AppHarness(
        router = RouterOsStub(
            user = "admin", password = "secret", identity = "Boutique",
            seed = mapOf("/ip/hotspot" to listOf(mapOf("name" to "hotspot1", "interface" to "ether2", "profile" to "default"))),
        ),
    )

    private fun typeCount(value: String) =
        app.compose.onNode(hasSetTextAction() and hasText("Nombre de jetons", substring = true)).performTextReplacement(value)

    @Test
    fun threeTicketsBecomeThreeHotspotUsersWithThePlansProfile() {
        app.signIn()
        app.addRouter()
        val plan = runBlocking {
            app.koin<RouterRepository>().ensureConnected()
            app.koin<PlanRepository>().savePlan(InternetPlan(id = "a1b2c3d4e5", name = "1 heure", durationMinutes = 60, price = 500.0)).getOrThrow()
        }
        app.launch()
        app.click("Détails")
        app.click("Tickets") // the bottom bar
        app.click("Nouveaux tickets")
        app.waitFor("1 heure")
        app.click("Continuer")

        typeCount("250")
        app.waitFor("Choisissez 1 à 200 tickets.")
        app.click("Continuer")
        assertFalse(app.has("Étape 3 sur 3", substring = true))

        typeCount("3")
        app.click("Continuer")
        app.click("Créer 3 tickets")
        app.waitFor("3 tickets créés sur le routeur.", timeoutMs = 30_000)

        val users = app.router.rows("/ip/hotspot/user")
        assertEquals(3, users.size)
        assertEquals(setOf(plan.routerProfileName), users.map { it["profile"] }.toSet())
        // The 3 tickets are counted against the Pro plan's 2000 of the month.
        app.waitFor("1997 tickets restants sur 2000")
        app.waitFor("Lot contrôlé : 3/3 codes conformes")
        // The new codes are listed with the tickets.
        app.click("Voir les tickets")
        // The rows come below the list's sections (filters, printer, search), so the list is scrolled to them.
        app.compose.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToNode(hasText(users.first().getValue("name")))
    }
}
