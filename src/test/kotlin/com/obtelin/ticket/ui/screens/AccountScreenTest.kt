package com.obtelin.ticket.ui.screens

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obtelin.ticket.data.cloud.CloudSession
import com.obtelin.ticket.testing.AppHarness
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import stubs.GoogleSignInStub

/**
 * The cloud account from the launcher's settings button: Google sign-in through the device's
 * account, the account card, an added account signed in by e-mail and its code (a wrong code
 * refused, the code sent again), the switch back to the first account, and the sign-out.
 */
@RunWith(AndroidJUnit4::class)
@Config(shadows = [GoogleSignInStub::class])
class AccountScreenTest {
    @get:Rule
    val harness = AppHarness()

    @After
    fun noGoogleAccount() {
        GoogleSignInStub.account = null
    }

    @Test
    fun signInSwitchAccountsAndSignOut() = with(harness) {
        GoogleSignInStub.account = "gerant@example.com"
        addRouter()
        launch()
        click("Paramètres")
        drawer("Compte cloud")
        click("Continuer avec Google")
        waitFor("Sauvegarder maintenant")
        assertEquals("gerant@example.com", koin<CloudSession>().user.value?.email)
        assert(has("aucun abonnement actif", substring = true))

        // A second account on this phone: the first is parked, the new one registers by e-mail.
        click("Ajouter un compte")
        waitFor("Continuer avec Google")
        type("E-mail", "caisse@example.com")
        type("Mot de passe", "caisse-2024")
        compose.onAllNodesWithText("Se connecter").onLast().performClick()
        waitFor("Confirmer le code")
        type("Code de vérification", "000000")
        click("Confirmer le code")
        waitFor("Code de verification invalide", substring = true)
        click("Renvoyer le code")
        waitFor("E-mail de vérification envoyé")
        val code = cloud.verificationCode("caisse@example.com")!!
        type("Code de vérification", code, replace = true)
        click("Confirmer le code")
        waitFor("Sauvegarder maintenant")
        assertEquals("caisse@example.com", koin<CloudSession>().user.value?.email)

        click("gerant@example.com", substring = true)
        waitUntil { koin<CloudSession>().user.value?.email == "gerant@example.com" }
        waitFor("Compte changé", substring = true)

        click("Se déconnecter")
        compose.onAllNodesWithText("Se déconnecter").onLast().performClick()
        waitFor("Continuer avec Google")
        assertNull(koin<CloudSession>().user.value)
        assert(koin<CloudSession>().savedAccounts.value.none { it.email == "gerant@example.com" })
    }
}
