package com.obtelin.ticket.ui.screens

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obtelin.ticket.data.cloud.CloudSession
import com.obtelin.ticket.testing.AppHarness
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * An unpaid account opens the subscription from the drawer: the cloud refuses the trial and a
 * wrong activation code; a plan chosen for 3 months leads to checkout, where the cloud records the
 * request and tells what to pay; the payment check says pending until the payment is made (test
 * code), then the subscription shows the plan active.
 */
@RunWith(AndroidJUnit4::class)
class SubscriptionScreenTest {
    @get:Rule
    val harness = AppHarness()

    /** Taps [text] by its click action: the bottom bar may cover the node's middle on a small screen. */
    private fun tap(text: String) {
        harness.waitFor(text)
        harness.compose.onAllNodesWithText(text).onFirst().performSemanticsAction(SemanticsActions.OnClick)
    }

    @Test
    fun unpaidAccountChoosesAPlanAndPaysAtCheckout() = with(harness) {
        signIn(paid = false)
        addRouter()
        launch()
        click("Paramètres")
        drawer("Abonnement")
        waitFor("Aucun abonnement actif")

        click("Activer l’essai gratuit", substring = true)
        waitFor("Essai gratuit indisponible pour ce compte")
        compose.onAllNodesWithText("Code d’activation").onLast().performTextInput("abcd-1234")
        click("Utiliser le code")
        waitFor("Code d'activation invalide")
        assertFalse(koin<CloudSession>().hasActiveSubscription)

        tap("Pro")
        tap("3 mois")
        tap("Continuer vers le paiement")
        waitFor("Total : 45 USD")
        click("Payer")
        waitFor("45 USD")
        assertEquals("Pro", cloud.pendingPlan(AppHarness.EMAIL))
        click("Vérifier le paiement")
        waitFor("Paiement en attente.")

        cloud.setPaid(AppHarness.EMAIL, "pro", days = 90)
        click("Vérifier le paiement")
        waitFor("Abonnement actif : Pro", substring = true)
        assertTrue(koin<CloudSession>().hasActiveSubscription)
    }
}
