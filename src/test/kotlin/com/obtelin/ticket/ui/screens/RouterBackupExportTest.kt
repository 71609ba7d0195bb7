/*
 * Checks that the router configuration screen writes a backup on the router and shares a
 * configuration script. The test signs in, adds a router and launches the app, in that order. It
 * then opens the router's dashboard, renames the export to "boutique-mai" and waits for "Succès"
 * before reading any result. After that wait it checks two results: the router stub's "/file"
 * table and the shared stream with its cached copy.
 */
package com.obtelin.ticket.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obtelin.ticket.testing.AppHarness
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The router configuration screen saves a backup on the router and shares its configuration export. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class RouterBackupExportTest {
    @get:Rule
    val harness = AppHarness()

    @Test
    fun backupIsSavedOnTheRouterAndItsExportShared() {
        harness.signIn()
        harness.addRouter()
        harness.launch()
        harness.click("Boutique") // the launcher's card opens the router's dashboard
        harness.click("Configuration")
        // The name field is matched by its label together with its set-text action, and scrolled
        // into view before its text is replaced.
        harness.compose.onAllNodes(hasSetTextAction() and hasText("Nom du fichier")).onFirst()
            .apply { performScrollTo() }.performTextReplacement("boutique-mai")
        harness.click("Exporter la sauvegarde")
        harness.waitFor("Succès")

        // The typed base name reaches the router with the ".backup" suffix.
        assertTrue(harness.router.rows("/file").any { it["name"] == "boutique-mai.backup" })
        val app = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
        // The next started activity is expected to be a chooser whose EXTRA_INTENT holds the send
        // intent; the `!!` makes the test fail if either extra is missing.
        val chooser = app.nextStartedActivity
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("boutique-mai.rsc", uri.lastPathSegment)
        // The same base name with ".rsc" is read back from the cache directory.
        val script = java.io.File(ApplicationProvider.getApplicationContext<android.content.Context>().cacheDir, "boutique-mai.rsc").readText()
        assertTrue(script.contains("/ip/hotspot/user/profile") && script.contains("name=default"))
    }
}
