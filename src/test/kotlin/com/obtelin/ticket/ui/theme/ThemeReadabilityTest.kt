package com.obtelin.ticket.ui.theme

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.testing.AppHarness
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Text drawn on the launcher's router card and on the monitor's resource card stands out from the
 * card it is drawn on (WCAG's 4.5:1 for body text), in the light theme the app starts in and in
 * the dark one.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class ThemeReadabilityTest {
    @get:Rule
    val harness = AppHarness()

    @Test
    fun lightThemeTextIsReadable() = check(dark = null)

    @Test
    fun darkThemeTextIsReadable() = check(dark = true)

    private fun check(dark: Boolean?) {
        harness.koin<AppPreferences>().darkThemeOverride = dark
        harness.router.cpuLoad = 100 // else the stand-in reports this machine's load
        harness.signIn()
        harness.addRouter()
        harness.launch().waitFor("Boutique")
        harness.waitFor("RouterOS 7.14.3")
        assertReadable("Boutique")
        assertReadable("RouterOS 7.14.3")

        harness.click("Détails")
        harness.compose.onNodeWithContentDescription("Menu").performClick()
        harness.compose.onNode(hasText("Surveillance") and hasClickAction()).apply { performScrollTo() }.performClick()
        harness.waitFor("Recharger")
        harness.waitFor("RouterOS 7.14.3 (stable)", substring = true)
        harness.waitFor("100%")
        assertReadable("RouterOS 7.14.3 (stable)", substring = true)
        harness.waitFor("100%") // the gauges fill once the router's resources are read
        assertReadable("100%")
        assertReadable("Recharger")
    }

    /** The first node showing [text]: its most contrasting pixel against its most common one. */
    private fun assertReadable(text: String, substring: Boolean = false) {
        harness.waitFor(text, substring) // the monitor's card fills in after its first reads
        harness.compose.waitForIdle()
        val bounds = harness.compose.onAllNodesWithText(text, substring, useUnmergedTree = true).fetchSemanticsNodes().first().boundsInWindow
        val shot = screenshot()
        val pixels = (bounds.top.toInt() until bounds.bottom.toInt()).flatMap { y ->
            (bounds.left.toInt() until bounds.right.toInt()).map { x -> shot.getPixel(x, y) }
        }
        val background = pixels.groupingBy { it }.eachCount().maxBy { it.value }.key
        val best = pixels.maxOf { contrast(it, background) }
        assertTrue("« $text » is drawn at $best:1 against its background", best >= 4.5)
    }

    private fun contrast(a: Int, b: Int): Double {
        val la = android.graphics.Color.luminance(a) + 0.05
        val lb = android.graphics.Color.luminance(b) + 0.05
        return maxOf(la, lb) / minOf(la, lb)
    }

    private fun screenshot(): Bitmap {
        val activity = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).single()
        val view = activity.window.decorView
        return Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
    }
}
