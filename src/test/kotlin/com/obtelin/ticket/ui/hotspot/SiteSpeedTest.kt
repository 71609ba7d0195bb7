/*
 * Tests the site speed screen with the harness's default stub. One test blocks a service and
 * applies it, then reads the jpc-filtre script for its rule line and the firewall filter for
 * reject rules by TLS host, all commented youtube. The other test removes everything and expects a
 * script made only of comment or blank lines. Both tests scroll the list until the action button
 * can be reached before tapping it.
 */
package com.obtelin.ticket.ui.hotspot

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollToNode
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obtelin.ticket.testing.AppHarness
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/**
 * Site speed: YouTube blocked for everyone, written on the router as SNI rejects and the rules
 * script; every rule removed on a router without the filter leaves its rules script empty.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class SiteSpeedTest {
    @get:Rule
    val app = AppHarness()

    @Test
    fun blockingAServiceForEveryoneReachesTheRouter() {
        app.openFromDrawer("Vitesse par site")
        app.tap("🚫 Bloquer")
        // The apply button lies further down the scrollable list; scrolling to it is retried until
        // the list holds a node with that text.
        app.waitUntil { runCatching { app.compose.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToNode(hasText("Appliquer sur le routeur")) }.isSuccess }
        app.tap("Appliquer sur le routeur")
        app.waitTop("filtrage appliqué : 1 blocage(s), 0 ralentissement(s)")
        val script = app.router.rows("/system/script").single { it["name"] == "jpc-filtre" }["source"].orEmpty()
        // The rule line is matched whole, so any change to its field order or separators fails
        // here.
        assertTrue(script, script.lines().contains("youtube|BLOCK||*"))
        val rejects = app.router.rows("/ip/firewall/filter").filter { it["action"] == "reject" }
        // containsAll allows extra reject rules but requires these three hosts; the comment check
        // next requires every reject to carry the youtube comment.
        assertTrue(rejects.map { it["tls-host"] }.containsAll(listOf("youtube.com", "*.youtube.com", "*.googlevideo.com")))
        assertEquals(setOf("youtube"), rejects.map { it["comment"] }.toSet())
    }

    @Test
    fun removingAllRulesWritesAnEmptyRuleScript() {
        app.openFromDrawer("Vitesse par site")
        app.waitUntil { runCatching { app.compose.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToNode(hasText("Tout retirer")) }.isSuccess }
        app.tap("Tout retirer")
        app.waitTop("filtrage des sites retiré")
        val script = app.router.rows("/system/script").single { it["name"] == "jpc-filtre" }["source"].orEmpty()
        // Blank lines are dropped first and every remaining line must start with #; all() on an
        // empty list is true, so an entirely empty script also passes.
        assertTrue(script, script.lines().filter { it.isNotBlank() }.all { it.startsWith("#") })
    }
}
