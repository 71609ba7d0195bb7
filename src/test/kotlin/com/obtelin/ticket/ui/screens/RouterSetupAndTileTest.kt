/*
 * Drives the router setup form, the router list and the launcher tile through the test harness.
 * The two setup tests fill the form and click "Enregistrer le routeur". One then polls the
 * RouterRepository until the saved router appears. The other accepts the remote offer and waits
 * for a WireGuard interface on the router stub. The list test adds two routers and makes the
 * inactive one active. It then checks that the repository and AppPreferences agree on the active
 * router. The tile test saves a router with a purple colour and a circle shape. It renders the
 * resumed activity into a bitmap with native graphics and checks the tile's pixels.
 */
package com.obtelin.ticket.ui.screens

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.testing.AppHarness
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The setup form keeps the customer tag it is given; the launcher draws a router's tile in its colour and shape. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class RouterSetupAndTileTest {
    @get:Rule
    val harness = AppHarness()

    @Test
    fun setupFormSavesTheRouterWithItsCustomerTag() {
        harness.signIn()
        // No router has been added yet, so the setup prompt is awaited before typing.
        harness.launch().waitFor("Connecter un routeur")
        harness.type("Adresse", harness.router.host, replace = true)
        harness.type("Code client", "client01", replace = true)
        harness.type("Mot de passe", harness.router.password)
        harness.click("Enregistrer le routeur")
        // The save is polled for rather than assumed done when the click returns.
        harness.waitUntil { harness.koin<RouterRepository>().listRouters().isNotEmpty() }
        // single() fails if the click saved no router or more than one.
        val saved = harness.koin<RouterRepository>().listRouters().single()
        assertEquals("client01", saved.customerTag)
        assertEquals(harness.router.host, saved.host)
    }

    @Test
    fun activatingNowFromTheSetupFormRunsTheRemoteActivation() {
        harness.signIn()
        harness.launch().waitFor("Connecter un routeur")
        harness.type("Adresse", harness.router.host, replace = true)
        harness.type("Mot de passe", harness.router.password)
        harness.click("Enregistrer le routeur")
        harness.click("Activer") // the remote access offer: the remote screen activates by itself
        // Activation may take long, so this waits up to 60 s for an interface named "wg-obtelin"
        // on the router stub.
        harness.waitUntil(60_000) { harness.router.rows("/interface/wireguard").any { it["name"] == "wg-obtelin" } }
    }

    @Test
    fun theRouterListMakesAnotherRouterActive() {
        harness.signIn()
        val routers = listOf(harness.addRouter(), harness.addRouter("Annexe"))
        val repo = harness.koin<RouterRepository>()
        // Of the two added routers, picks the one that is not active; single() fails unless
        // exactly one qualifies.
        val other = routers.single { it.id != repo.activeRouterId.value }
        harness.launch()
        harness.click("Détails")
        // The drawer's "Routeurs" section holds its "Routeurs" entry.
        harness.compose.onNodeWithContentDescription("Menu").performClick()
        harness.compose.onNode(hasText("Routeurs") and hasClickAction()).apply { performScrollTo() }.performClick()
        // The button is shown on the card that is not active, lower in the list.
        harness.waitUntil {
            // performScrollToNode throws while the button is not yet in the list, so the scroll is
            // retried until it succeeds.
            runCatching { harness.compose.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToNode(hasText("Définir comme actif")) }.isSuccess
        }
        harness.click("Définir comme actif")
        harness.waitUntil { repo.activeRouterId.value == other.id }
        // The choice must also reach the stored preference, not only the repository's state.
        assertEquals(other.id, harness.koin<com.obtelin.ticket.data.prefs.AppPreferences>().activeRouterId)
    }

    @Test
    fun launcherTileShowsTheRoutersColourAndShape() {
        // The hex literal is a Long; toInt keeps its low 32 bits, which gives the ARGB int that
        // getPixel returns.
        val purple = 0xFF8E24AA.toInt()
        val repo = harness.koin<RouterRepository>()
        repo.saveRouter(harness.addRouter().copy(tileColorArgb = purple, tileShapeTag = "circle"))
        harness.launch().waitFor("Boutique")
        // Waiting for idle lets the tile finish drawing before the screenshot is taken.
        harness.compose.waitForIdle()

        val shot = screenshot()
        // The tile is the only purple thing on screen: its bounding box is the tile's square.
        var left = shot.width; var top = shot.height; var right = -1; var bottom = -1
        for (y in 0 until shot.height) for (x in 0 until shot.width) {
            if (shot.getPixel(x, y) == purple) {
                left = minOf(left, x); top = minOf(top, y); right = maxOf(right, x); bottom = maxOf(bottom, y)
            }
        }
        // Only the width is measured, so the tile is taken to be square.
        val size = right - left
        // At xxhdpi (3 px per dp), 100 px is about 33 dp.
        assert(size > 100) { "no purple tile on screen" }
        // Purple above the icon; a circle leaves the square's corner region (12 % in) uncovered,
        // where the default rounded square would still be purple.
        assertEquals(purple, shot.getPixel(left + size / 2, top + size / 5))
        // For size 300 the sample is (left + 36, top + 36), about 161 px from the centre (150,
        // 150), which lies outside a circle of radius 150.
        assertNotEquals(purple, shot.getPixel(left + size * 12 / 100, top + size * 12 / 100))
    }

    private fun screenshot(): Bitmap {
        // single() requires exactly one resumed activity.
        val activity: Activity = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).single()
        val view = activity.window.decorView
        // With the NATIVE graphics mode, drawing the decor view into an ARGB_8888 bitmap gives
        // real pixel values.
        return Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
    }
}
