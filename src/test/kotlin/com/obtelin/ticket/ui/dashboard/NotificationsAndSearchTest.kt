package com.obtelin.ticket.ui.dashboard

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obtelin.ticket.data.expiry.ActivityAssistant
import com.obtelin.ticket.data.expiry.ExpiryJournal
import com.obtelin.ticket.testing.AppHarness
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class NotificationsAndSearchTest {
    @get:Rule
    val app = AppHarness()

    @Test
    fun notificationCentreShowsTheGuardsJournalFiltersItAndOpensTheExpiredLog() {
        app.signIn()
        val saved = app.addRouter("Centre")
        app.launch()
        app.click("Centre")
        app.waitFor("Boutique")
        // The guard's journal reports one voucher expired and one erased on this router.
        val now = System.currentTimeMillis()
        // The entries go in with the saved RouterConfig, so the titles below name the router by
        // its saved name « Centre », not by its identity « Boutique ».
        app.koin<ActivityAssistant>().onGuardEvents(
            listOf(
                ExpiryJournal.Entry("1|a", saved.id, "K1", "expired", atMs = now),
                ExpiryJournal.Entry("2|b", saved.id, "K2", "removed", atMs = now),
            ),
            saved,
        )
        app.drawer("Notifications")
        app.waitFor("Jeton expiré · Centre")
        app.waitFor("Le code K2 a été effacé du routeur (expiré).")
        // Sales hold nothing; vouchers hold both.
        app.click("Ventes (0)")
        app.waitFor("Aucune activité pour l'instant")
        app.click("Jetons (2)")
        app.waitFor("Jeton effacé · Centre")
        app.click("Journal des jetons expirés (1)")
        app.waitFor("Dernière analyse")
    }

    @Test
    fun globalSearchFindsATicketAPlanAndAHotspotUserAndOpensTheUser() {
        app.signIn()
        app.addRouter("Centre")
        app.router.call("/ip/hotspot/user/profile/add", mapOf("name" to "Journee"))
        app.router.call("/ip/hotspot/user/add", mapOf("name" to "marie", "password" to "x", "profile" to "Journee", "comment" to "voisine"))
        app.router.call("/ip/hotspot/user/add", mapOf("name" to "K7Q2M", "password" to "K7Q2M", "profile" to "Journee", "comment" to "vc-lot1"))
        app.launch()
        app.click("Centre")
        app.waitFor("Boutique")
        app.compose.onNodeWithContentDescription("Recherche").performClick()
        // onNode expects exactly one match, so the search field must be the only editable node on
        // screen. The same handle is reused for each query that follows.
        val field = app.compose.onNode(hasSetTextAction())
        field.performTextReplacement("K7Q2")
        app.waitFor("K7Q2M")
        field.performTextReplacement("journ")
        // « journ » matches the profile Journee despite the different case, and the plans group
        // counts that single profile.
        app.waitFor("Forfaits (1)")
        field.performTextReplacement("marie")
        app.waitFor("voisine", substring = true)
        // The client's row (the search field holds the same text).
        app.compose.onNode(hasText("marie") and hasClickAction() and !hasSetTextAction()).performClick()
        app.waitFor("Profil: Journee")
        app.waitFor("Commentaire: voisine")
    }
}
