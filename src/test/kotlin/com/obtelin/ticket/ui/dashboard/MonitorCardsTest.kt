package com.obtelin.ticket.ui.dashboard

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obtelin.ticket.testing.AppHarness
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class MonitorCardsTest {
    @get:Rule
    val app = AppHarness()

    @Test
    fun monitorCardsShowTheRouterSwitchAnInterfaceAndDisconnectASession() {
        app.router.call("/ip/hotspot/active/add", mapOf("user" to "a1", "address" to "10.5.50.7", "uptime" to "5m"))
        app.signIn()
        app.addRouter("Centre")
        app.launch()
        app.click("Centre")
        app.waitFor("Boutique")
        app.drawer("Surveillance")

        app.waitFor("RouterOS ${app.router.version}", substring = true)
        // The resource card keeps its reboot button disabled.
        app.compose.onAllNodesWithText("Redémarrer").onFirst().assertIsNotEnabled()
        // The first interface's switch turns ether1 off on the router.
        app.waitFor("ether1")
        // (by its click action: the shell's reconnect line may lie over the card for a few seconds)
        app.compose.onAllNodes(isToggleable()).onFirst().performSemanticsAction(SemanticsActions.OnClick)
        app.waitUntil { app.router.rows("/interface").first { it["name"] == "ether1" }["disabled"] == "true" }
        // Disconnecting the session removes it from the router and from the card.
        app.compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("Déconnecter"))
        app.click("Déconnecter")
        app.waitUntil { app.router.rows("/ip/hotspot/active").isEmpty() }
        app.waitUntil { !app.has("a1") }
    }
}
