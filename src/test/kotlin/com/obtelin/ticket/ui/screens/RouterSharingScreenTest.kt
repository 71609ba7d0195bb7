package com.obtelin.ticket.ui.screens

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obtelin.ticket.testing.AppHarness
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import stubs.GoogleSignInStub

/**
 * Router sharing through the account's VPS: the transfers load; the router saved in the app is
 * offered to another account (it goes by its cloud id); a co-manager's access is granted and then
 * revoked; the other account, signed in on this phone, accepts the router, which becomes its own.
 */
@RunWith(AndroidJUnit4::class)
@Config(shadows = [GoogleSignInStub::class])
class RouterSharingScreenTest {
    @get:Rule
    val harness = AppHarness()

    @After
    fun noGoogleAccount() {
        GoogleSignInStub.account = null
    }

    @Test
    fun routerOfferedSharedAndAccepted() = with(harness) {
        val buyer = "associe@example.com"
        signIn()
        cloud.setPaid(buyer, "starter")
        addRouter()
        launch()
        click("Paramètres")
        drawer("Transférer et partager")
        waitFor("Aucun routeur en attente")

        click("Céder")
        click("Boutique")
        type("E-mail du compte ou de l'utilisateur", buyer)
        type("Message (optionnel)", "Bonne continuation")
        click("Transférer 1 routeur(s)")
        click("Envoyer la proposition")
        waitFor("Proposition envoyée", substring = true)
        val (routerId, router) = cloud.accountRouters().entries.single().toPair()
        assertEquals("Boutique" to AppHarness.EMAIL, router)
        assertEquals(listOf(routerId, AppHarness.EMAIL, buyer, "pending"), cloud.transfers().values.single())

        click("Partager / récupérer")
        type("E-mail du co-gestionnaire", "caisse@example.com")
        click("Autoriser")
        waitFor("caisse@example.com · opérateur")
        assertEquals(mapOf("caisse@example.com" to "operator"), cloud.shares(routerId))
        click("Retirer")
        waitFor("Personne d'autre que vous.")
        assertEquals(emptyMap<String, String>(), cloud.shares(routerId))

        // The buyer signs in on this phone and accepts.
        drawer("Compte cloud")
        click("Se déconnecter")
        compose.onAllNodesWithText("Se déconnecter").onLast().performClick()
        GoogleSignInStub.account = buyer
        click("Continuer avec Google")
        waitFor("Sauvegarder maintenant")
        drawer("Transférer et partager")
        click("Reçus (1)")
        waitFor("Proposé par gerant (gerant@example.com)")
        click("Accepter")
        waitFor("Routeur ajouté à votre compte", substring = true)
        assertEquals("Boutique" to buyer, cloud.accountRouters()[routerId])
        assertEquals("accepted", cloud.transfers().values.single()[3])
    }
}
