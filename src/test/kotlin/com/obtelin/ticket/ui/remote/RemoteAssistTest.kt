package com.obtelin.ticket.ui.remote

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obtelin.ticket.testing.AppHarness
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Remote assistance, opened from the drawer: a temporary admin account made on the router, shown to hand over, then revoked. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class RemoteAssistTest {
    @get:Rule
    val app = AppHarness()

    @Test
    fun temporaryAccessCreatedSharedAndRevoked() {
        app.signIn()
        app.addRouter()
        app.launch().openDrawerFromLauncher()
        app.drawer("Assistance à distance")
        app.click("○ Technicien")
        app.clickButton("4 h")
        // Characters RouterOS comments do not take are dropped from the note.
        app.compose.onAllNodesWithText("Note (pourquoi)").onFirst().performTextInput("Panne Wi-Fi #2")
        app.clickButton("Créer l'accès temporaire")
        app.waitUntil { app.router.rows("/user").any { it["name"].orEmpty().startsWith("jpc-aide-") } }
        val user = app.router.rows("/user").single { it["name"].orEmpty().startsWith("jpc-aide-") }
        val name = user["name"]!!
        assertEquals("jpc-technicien", user["group"])
        assertEquals("ObteLin assistance : Panne Wi-Fi 2", user["comment"])
        assertTrue(app.router.rows("/user/group").single { it["name"] == "jpc-technicien" }["policy"]!!.contains("!policy"))
        assertEquals("0s", app.router.rows("/system/scheduler").single { it["name"] == "jpc-aide-fin-" + name.removePrefix("jpc-aide-") }["interval"])
        // The text to hand over carries the account and its password; the list shows the access.
        app.waitFor("Identifiant : $name")
        app.waitFor("Mot de passe : ${user["password"]}")
        app.waitFor("$name · Panne Wi-Fi 2")

        app.clickButton("Couper")
        app.waitFor("accès $name fermé")
        assertEquals(listOf("admin"), app.router.rows("/user").map { it["name"] })
        assertEquals(emptyList<Any>(), app.router.rows("/system/scheduler"))
    }
}
