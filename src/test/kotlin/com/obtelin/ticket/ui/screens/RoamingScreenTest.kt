package com.obtelin.ticket.ui.screens

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.testing.AppHarness
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * The account's cloud backup and the roaming hotspot. The app's data is backed up, lost and
 * restored from the account (which also registers its router there); on the roaming screen the
 * router's roaming is turned on, a batch of tickets is made, one of them is blocked, and a client
 * who logs in with another at the router is listed among the sessions.
 */
@RunWith(AndroidJUnit4::class)
class RoamingScreenTest {
    @get:Rule
    val harness = AppHarness()

    /** Waits until [text] shows in the screen's list, scrolled into view. */
    private fun seeInList(text: String) = harness.waitUntil {
        runCatching { harness.compose.onAllNodes(hasScrollAction())[0].performScrollToNode(hasText(text)) }.isSuccess
    }

    @Test
    fun backupRestoreThenRoamingTicketsAndSessions() = with(harness) {
        signIn()
        val saved = addRouter()
        launch()
        click("Paramètres")
        drawer("Compte cloud")
        waitFor("Dernière sauvegarde : jamais")
        click("Sauvegarder maintenant")
        waitUntil { cloud.backupPayload(AppHarness.EMAIL)?.contains("\"Boutique\"") == true }
        waitFor("Dernière sauvegarde : ", substring = true)
        koin<RouterRepository>().wipeAllBusinessData()
        click("Restaurer")
        waitFor("Restauration terminée (", substring = true)
        assertEquals(listOf(saved.id), koin<RouterRepository>().listRouters().map { it.id })

        drawer("Hotspot itinérant")
        waitFor("Routeurs en itinérance : 0")
        val routerId = cloud.accountRouters().keys.single()
        seeInList("Hors ligne")
        compose.onNode(isToggleable()).performSemanticsAction(SemanticsActions.OnClick)
        waitFor("Routeurs en itinérance : 1")
        assertEquals(setOf(routerId), cloud.roamingRouterIds())

        seeInList("Tickets")
        click("Tickets")
        seeInList("Générer")
        click("Générer")
        compose.onAllNodesWithText("20").onLast().performTextClearance()
        compose.onAllNodesWithText("Nombre").onLast().performTextInput("3")
        click("Créer le lot")
        seeInList("3 tickets créés")
        val codes = cloud.roamingCodes(AppHarness.EMAIL)
        assertEquals(3, codes.size)
        assertTrue(codes.all { it.startsWith("R") && it.length == 7 })

        // The first ticket's row blocks it on the server: a client can no longer log in with it.
        seeInList("Bloquer")
        click("Bloquer")
        seeInList("Activer")
        assertFalse(cloud.reportRoamingLogin(routerId, codes[0], "AA:BB:CC:00:00:02", "10.5.50.21"))

        assertTrue(cloud.reportRoamingLogin(routerId, codes[1], "AA:BB:CC:00:00:01", "10.5.50.20"))
        seeInList("Rafraîchir")
        click("Rafraîchir")
        seeInList("Sessions")
        click("Sessions")
        seeInList(codes[1])
        waitFor("1 sessions actives", substring = true)
    }
}
