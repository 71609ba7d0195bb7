/*
 * Runs the User Manager screen on the harness's default router and checks each tap's effect in the
 * router's tables. The first test must go in order. Enabling links RADIUS to the hotspot, then a
 * profile and its limitation are created. Accounts are then generated on that profile, and one is
 * deleted only after the confirmation dialog. The second test adds one account and flips its
 * switch twice, reading the disabled field after each flip.
 */
package com.obtelin.ticket.ui.hotspot

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obtelin.ticket.testing.AppHarness
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/**
 * User Manager: linked to the hotspot in one tap, a profile with its limitation, three accounts
 * generated on it, one deleted once confirmed; an account added, switched off and on again.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class UserManagerTest {
    @get:Rule
    val app = AppHarness()

    private fun users() = app.router.rows("/user-manager/user")

    @Test
    fun linkedThenProfileAccountsGeneratedAndOneDeleted() {
        app.openFromDrawer("User Manager")
        app.tap("Tout mettre en marche")
        app.waitFor("User Manager actif et relié au hotspot")
        // Three reads check the one-tap setup: the package enabled, one RADIUS entry for the
        // hotspot service, and the hotspot profile set to use RADIUS.
        assertEquals("true", app.router.call("/user-manager/print").single()["enabled"])
        assertTrue(app.router.rows("/radius").single()["service"] == "hotspot")
        assertEquals("true", app.router.rows("/ip/hotspot/profile").single()["use-radius"])

        app.tap("+ Profil")
        app.type("Name", "Semaine")
        // The 7d choice lands as the profile's validity, while Download lands on a separate
        // limitation row as rate-limit-rx.
        app.tap("7d")
        app.type("Price", "2000")
        app.type("Download", "5M")
        app.tap("Créer le profil")
        app.waitFor("Profil « Semaine » créé.")
        assertEquals("7d", app.router.rows("/user-manager/profile").single()["validity"])
        assertEquals("5M", app.router.rows("/user-manager/limitation").single()["rate-limit-rx"])
        app.waitFor("↓ 5M")

        app.tap("Générer des comptes")
        // replace = true clears the field's current value before typing.
        app.type("Nombre de comptes", "3", replace = true)
        app.type("Préfixe", "wk", replace = true)
        app.tap("Semaine")
        app.tap("Générer")
        app.waitFor("3 compte(s) générés.")
        // Generated accounts carry prefix wk and comment jpc-um, and each gets one profile link to
        // Semaine, hence three links.
        assertEquals(3, users().count { it["name"].orEmpty().startsWith("wk") && it["comment"] == "jpc-um" })
        assertEquals(List(3) { "Semaine" }, app.router.rows("/user-manager/user-profile").map { it["profile"] })
        app.waitFor("3 compte(s) créé(s)")

        app.tap("Supprimer")
        app.waitFor("Supprimer ce compte du routeur ?")
        // Still three users while the dialog is open: the first tap only asks.
        assertEquals(3, users().size)
        // The dialog's button shares its label with the row's button; onLast takes the last
        // clickable "Supprimer" node, the dialog's.
        app.compose.onAllNodes(hasText("Supprimer") and hasClickAction()).onLast().performClick()
        app.waitUntil { users().size == 2 }
    }

    @Test
    fun accountAddedThenSwitchedOffAndOn() {
        app.openFromDrawer("User Manager")
        app.tap("+ Compte")
        // The identifier is typed with a trailing space, yet the stored name below is client1, so
        // the screen trims it.
        app.type("Identifiant", "client1 ")
        app.type("Mot de passe", "pw")
        app.type("Appareils simultanés", "2", replace = true)
        app.tap("Ajouter")
        app.waitFor("Compte « client1 » créé.")
        val added = users().single()
        // The simultaneous-devices field is stored as shared-users.
        assertEquals(listOf("client1", "pw", "2"), listOf(added["name"], added["password"], added["shared-users"]))

        app.waitFor("2 appareil(s)")
        // The only account's switch is the first toggle: one flip must store disabled true, the
        // next must bring it back to false.
        app.compose.onAllNodes(isToggleable()).onFirst().performClick()
        app.waitUntil { users().single()["disabled"] == "true" }
        app.compose.onAllNodes(isToggleable()).onFirst().performClick()
        app.waitUntil { users().single()["disabled"] == "false" }
    }
}
