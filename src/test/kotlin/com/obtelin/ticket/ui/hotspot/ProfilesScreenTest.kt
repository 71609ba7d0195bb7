package com.obtelin.ticket.ui.hotspot

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obtelin.ticket.testing.AppHarness
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Hotspot user profiles from the dashboard: one added, edited and deleted on the router. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class ProfilesScreenTest {
    @get:Rule
    val app = AppHarness()

    private fun profile(name: String) = app.router.rows("/ip/hotspot/user/profile").singleOrNull { it["name"] == name }

    /** Taps the [index]th button showing [text] (one per profile card). */
    private fun tapNth(text: String, index: Int) = app.compose.onAllNodesWithText(text)[index].run {
        performScrollTo()
        performClick()
    }

    @Test
    fun aProfileIsAddedEditedAndDeletedOnTheRouter() = with(app) {
        signIn()
        addRouter()
        launch()
        click("Boutique") // the launcher's card opens the dashboard
        tap("Profils") // among the dashboard's other sections, still loading
        type("Nom", "Jour")
        type("Débit (rx/tx)", "2M/2M")
        type("Utilisateurs simultanés", "2")
        type("Durée de session (ex. 1h)", "1d")
        tap("Enregistrer")
        waitUntil { profile("Jour") != null }
        assertEquals(mapOf("rate-limit" to "2M/2M", "shared-users" to "2", "session-timeout" to "1d"),
            profile("Jour")!!.filterKeys { it in setOf("rate-limit", "shared-users", "session-timeout") })
        waitFor("Enregistrer: Jour")

        // Its card's edit button loads it into the form, whose save changes the same router row.
        waitFor("⚡ 2M/2M   👥 2   ⏱ 1d")
        tapNth("Modifier", 1)
        type("Débit (rx/tx)", "5M/5M", replace = true)
        tap("Enregistrer")
        waitUntil { profile("Jour")?.get("rate-limit") == "5M/5M" }
        assertEquals(2, router.rows("/ip/hotspot/user/profile").size)
        waitFor("⚡ 5M/5M   👥 2   ⏱ 1d")

        tapNth("Supprimer", 1)
        waitUntil { profile("Jour") == null }
        waitUntil { !has("⚡ 5M/5M   👥 2   ⏱ 1d") }
    }
}
