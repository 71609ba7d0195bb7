/*
 * Drives the usage control screen against a RouterOsStub seeded with two hotspot plans and one
 * fasttrack filter rule, then reads the router's tables after each tap to check what the screen
 * wrote. The fair-use part runs in a fixed order. First an apply with no cap is refused. Then an
 * apply with a 2 GB cap on 'Jour' installs the watchdog, and removal must empty the scheduler,
 * queue tree and mangle tables. The site part then blocks sites for plan 'Jour' and removes them,
 * while shown and press wrap the harness's waiting and tapping.
 */
package com.obtelin.ticket.ui.hotspot

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obtelin.ticket.testing.AppHarness
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import stubs.RouterOsStub

/** Usage control: a fair-use cap on one plan applied and removed, then a plan's blocked sites saved and removed. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class UsageControlTest {
    /**
     * The single seeded fasttrack rule is the one the FUP install must leave last in the filter
     * table, as checked after the apply.
     */
    @get:Rule
    val app = AppHarness(
        router = RouterOsStub(
            user = "admin", password = "secret", identity = "Boutique",
            seed = mapOf(
                "/ip/hotspot/user/profile" to listOf(mapOf("name" to "1h"), mapOf("name" to "Jour")),
                "/ip/firewall/filter" to listOf(mapOf("chain" to "forward", "action" to "fasttrack-connection")),
            ),
        ),
    )

    private fun rows(menu: String) = app.router.rows(menu)

    /**
     * Turns the harness's wait failure into an AssertionError listing every text on screen, with
     * the original failure kept as its cause.
     */
    private fun shown(text: String, substring: Boolean = false): Unit =
        runCatching { app.waitTop(text, substring) }.getOrElse { throw AssertionError("« $text » not in ${app.texts()}", it) }

    /** Brings [text] into the list's composed part (it may lie below the screen), then taps it. */
    private fun press(text: String) {
        // Scrolling is retried until it succeeds, since the scrollable list or the target text may
        // not be composed yet; only then is the text tapped.
        app.waitUntil { runCatching { app.compose.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToNode(hasText(text)) }.isSuccess }
        app.tap(text)
    }

    @Test
    fun capsAndSiteFiltersPerPlanReachTheRouter() {
        app.openFromDrawer("Contrôle d'usage")
        app.waitFor("FUP NOT INSTALLED")

        // No cap typed: the service refuses, nothing is written.
        press("Apply / Update FUP Watchdog")
        // Matched as a substring, so the message may sit inside longer text.
        shown("Indiquez au moins un forfait avec un seuil.", substring = true)
        // The refused apply must leave the scheduler with no rows at all.
        assertTrue(rows("/system/scheduler").isEmpty())

        app.type("Jour", "2")
        press("Apply / Update FUP Watchdog")
        shown("FUP ACTIVE · BACKSTOP 2GB")
        // single fails if the jpc-fup scheduler is missing or doubled; orEmpty turns a missing
        // on-event into an empty script, so startsWith fails with the script as its message.
        val script = rows("/system/scheduler").single { it["name"] == "jpc-fup" }["on-event"].orEmpty()
        // 2147483648 is 2 × 1024³, so the typed 2 reaches the script's rules table in bytes, keyed
        // by the plan name.
        assertTrue(script, script.startsWith(":local rules {\"Jour\"=2147483648};"))
        // Exactly two queue types are written, with rates 512k then 256k in that order.
        assertEquals(listOf("512k", "256k"), rows("/queue/type").map { it["pcq-rate"] })
        // The no-fasttrack accepts sit before the fasttrack rule.
        assertEquals("fasttrack-connection", rows("/ip/firewall/filter").last()["action"])

        press("Remove FUP System")
        shown("FUP NOT INSTALLED")
        // Removal must clear all three tables the install wrote to, not just the scheduler.
        assertTrue(rows("/system/scheduler").isEmpty() && rows("/queue/tree").isEmpty() && rows("/ip/firewall/mangle").isEmpty())

        app.tap("Site access control")
        app.tap("Jour")
        app.waitFor("Categories — profile 'Jour'")
        // The first toggle on the categories screen adds the four hosts expected below, beside the
        // typed site.
        app.compose.onAllNodes(isToggleable()).onFirst().performClick() // YouTube
        app.type("Sites", "jeux.example")
        press("Save Site Access for 'Jour'")
        press("Profile 'Jour'")
        // Only rules whose comment starts with jpc-site|Jour| belong to this plan's blocking.
        val blocked = rows("/ip/firewall/filter").filter { it["comment"].orEmpty().startsWith("jpc-site|Jour|") }
        assertTrue(blocked.all { it["src-address-list"] == "jpc-site-Jour" && it["action"] == "reject" })
        assertEquals(setOf("youtube.com", "*.youtube.com", "*.googlevideo.com", "*.youtube-nocookie.com", "jeux.example"),
            blocked.map { it["tls-host"] }.toSet())
        // The plan's profile puts its users in jpc-site-Jour, the list the reject rules match on.
        assertEquals("jpc-site-Jour", rows("/ip/hotspot/user/profile").single { it["name"] == "Jour" }["address-list"])

        press("Remove")
        // Removal is awaited on the router, not on screen: any rule still commented jpc-site makes
        // the wait time out.
        app.waitUntil { rows("/ip/firewall/filter").none { it["comment"].orEmpty().startsWith("jpc-site") } }
    }
}
