package com.obtelin.ticket.ui.hotspot

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obtelin.ticket.testing.AppHarness
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import stubs.RouterOsStub

/** Named accounts: two accounts created with name, password and plan, listed, one deleted after confirmation. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class NamedAccountsTest {
    @get:Rule
    val app = AppHarness(
        router = RouterOsStub(
            user = "admin", password = "secret", identity = "Boutique",
            seed = mapOf("/ip/hotspot/user/profile" to listOf("default", "Mois").map { mapOf("name" to it) }),
        ),
    )

    private fun user(name: String) = app.router.rows("/ip/hotspot/user").singleOrNull { it["name"] == name }

    private fun create(name: String, password: String) {
        app.tap("Nouveau")
        app.type("Nom", name)
        app.type("Mot de passe — remis au client", password)
        app.tap("🎫 Sur un forfait")
        app.tap("Mois")
        app.tap("Créer sur le routeur")
        app.waitUntil { user(name) != null }
    }

    @Test
    fun accountsCreatedListedAndDeleted() {
        app.openFromDrawer("Comptes nommés")
        create("Marie", "soleil24")
        create("Paul", "lune2024")
        assertEquals("soleil24", user("Marie")!!["password"])
        assertEquals(true, app.router.rows("/ip/hotspot/user/profile").any { it["name"] == user("Paul")!!["profile"] })
        app.waitFor("Marie")
        app.waitFor("Paul")

        app.tap("Supprimer")
        app.tap("Confirmer")
        app.waitUntil { app.router.rows("/ip/hotspot/user").size == 1 }
    }
}
