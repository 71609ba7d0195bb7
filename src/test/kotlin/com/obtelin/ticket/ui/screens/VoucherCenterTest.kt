/*
 * Exercises the voucher centre against a router stub holding two vouchers in batch 101 and one in
 * batch 102. The test waits for the health card and checks that a lowercase search narrows the
 * list. It then deletes batch 101 through bulk, restores one voucher from the archive and disables
 * batch 102. After each step it reads the stub's hotspot users by name to confirm the router
 * followed.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obtelin.ticket.testing.AppHarness
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import stubs.RouterOsStub

/**
 * The voucher centre (Expiration → Voir l'état de chaque jeton): the router's vouchers with their
 * health, searched and filtered by batch; a batch deleted goes to the archive and one of them is
 * restored; a voucher disabled; the router's hotspot users follow each step.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class VoucherCenterTest {
    /**
     * A-7001 and A-7002 share the comment of batch 101, and B-8001 alone has the comment of batch
     * 102.
     */
    @get:Rule
    val app = AppHarness(
        router = RouterOsStub(
            user = "admin", password = "secret", identity = "Boutique",
            seed = mapOf(
                "/ip/hotspot/user" to listOf(
                    mapOf("name" to "A-7001", "password" to "A-7001", "profile" to "default", "comment" to "vc-101-01.02.25"),
                    mapOf("name" to "A-7002", "password" to "A-7002", "profile" to "default", "comment" to "vc-101-01.02.25"),
                    mapOf("name" to "B-8001", "password" to "B-8001", "profile" to "default", "comment" to "vc-102-03.02.25"),
                ),
            ),
        ),
    )

    /**
     * The rows are keyed by name; getValue fails if a row has no name.
     */
    private fun users() = app.router.rows("/ip/hotspot/user").associateBy { it.getValue("name") }

    /** Selects the batch's vouchers and confirms [action] in the dialog. */
    private fun bulk(batch: String, action: String) {
        // The batch is clicked, all of its vouchers are selected and the action is chosen. The
        // action's label appears again in the confirmation dialog, so the second click targets
        // only the node inside a dialog.
        app.click(batch)
        app.click("Tout sélectionner")
        app.click(action)
        app.compose.onAllNodes(hasText(action) and hasAnyAncestor(isDialog())).onFirst().performClick()
        app.compose.waitForIdle()
    }

    @Test
    fun searchDeleteRestoreAndDisableVouchers() {
        app.signIn()
        app.addRouter()
        app.launch()
        app.click("Détails")
        app.drawer("Expiration")
        app.click("Ouvrir")
        app.waitFor("B-8001")
        // The health card counts all three seeded vouchers.
        app.waitFor("3 jeton(s) · 0 neuf(s)", substring = true) // the health card

        val search = app.compose.onNode(hasSetTextAction() and hasText("Rechercher", substring = true))
        // The lowercase "b-80" still matches B-8001. The wait ends once A-7001 is filtered out.
        search.performTextReplacement("b-80")
        app.waitUntil { !app.has("A-7001") }
        // Clearing the search brings every voucher back.
        search.performTextReplacement("")
        app.waitFor("A-7001")

        bulk("101", "Supprimer")
        app.waitFor("2 jeton(s) supprimé(s), 2 dans la corbeille.", timeoutMs = 20_000)
        // Both vouchers of batch 101 leave the router, and B-8001 remains.
        assertEquals(setOf("B-8001"), users().keys)

        // Its archive row, further down the list.
        app.compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Restaurer la sélection", substring = true))
        app.click("A-7001")
        // "(1)" is the count of archived vouchers selected, here only A-7001.
        app.click("Restaurer la sélection (1)")
        app.waitUntil { users().containsKey("A-7001") }
        // Scrolling back to the top brings the result message into view.
        app.compose.onNode(hasScrollToNodeAction()).performScrollToIndex(0)
        app.waitFor("1 jeton(s) restauré(s).")
        assertEquals(setOf("A-7001", "B-8001"), users().keys)
        // The restored voucher keeps its batch comment.
        assertEquals("vc-101-01.02.25", users().getValue("A-7001")["comment"])

        bulk("102", "Désactiver")
        app.waitFor("1 jeton(s) désactivé(s).", timeoutMs = 20_000)
        assertEquals("true", users().getValue("B-8001")["disabled"])
        // Disabling batch 102 must leave A-7001 of batch 101 untouched.
        assertFalse(users().getValue("A-7001")["disabled"] == "true")
    }
}
