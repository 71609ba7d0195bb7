package com.obtelin.ticket.ui.dashboard

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.testing.AppHarness
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class FleetTest {
    @get:Rule
    val app = AppHarness()

    @Test
    fun fleetAndHealthTellTheReachableRouterFromTheOtherAndActOnTheOneChosen() {
        app.signIn()
        app.router.cpuLoad = 10
        val repo = app.koin<RouterRepository>()
        // A second router at an address where nothing answers; the stand-in stays the active one.
        val depot = repo.save("Dépôt", app.router.host, "admin", "secret", port = 1)
        val shop = app.addRouter("Centre")
        app.launch()
        app.click("Centre")
        app.waitFor("Boutique")

        app.drawer("Parc de routeurs")
        app.waitFor("HORS LIGNE")
        app.waitFor("EN LIGNE")
        // Search keeps the router named: the active one's card (its "ACTIF" chip) goes.
        app.waitFor("ACTIF")
        app.compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput("Dép")
        app.waitUntil { !app.has("ACTIF") }
        // Making the unreachable one active acts on the repository, and the card says so.
        app.click("Définir comme actif")
        app.waitUntil { repo.activeRouter?.id == depot.id }
        app.waitFor("ACTIF")
        repo.setActive(shop.id)

        app.drawer("Santé des routeurs")
        app.waitFor("Routeur injoignable, en local comme à distance.")
        app.waitFor("100") // the stand-in: reachable, idle, RouterOS 7
        app.waitFor("0")
        // The card's open button (the worst router comes first) makes it the active one.
        app.compose.onAllNodesWithText("Ouvrir").onFirst().performClick()
        app.waitUntil { repo.activeRouter?.id == depot.id }
        assertEquals(depot.id, repo.activeRouter?.id)
    }
}
