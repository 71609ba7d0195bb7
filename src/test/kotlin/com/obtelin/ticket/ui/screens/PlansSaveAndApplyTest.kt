package com.obtelin.ticket.ui.screens

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obtelin.ticket.data.repository.PlanRepository
import com.obtelin.ticket.domain.model.InternetPlan
import com.obtelin.ticket.platform.SecureStorage
import com.obtelin.ticket.testing.AppHarness
import com.obtelin.ticket.ui.i18n.Strings
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import stubs.RouterOsStub

/**
 * The plan form saves the plan on the phone first, then pushes a new plan's profile to the router
 * unless offline mode is on; a plan card's "apply" writes its rate onto the router's profile.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class PlansSaveAndApplyTest {
    @get:Rule
    val harness = AppHarness(
        router = RouterOsStub(
            user = "admin", password = "secret", identity = "Boutique",
            seed = mapOf("/ip/hotspot/user/profile" to listOf(
                mapOf("name" to "default", "shared-users" to "1", "default" to "true"),
                mapOf("name" to "Soirée", "rate-limit" to "1M/1M", "shared-users" to "1"),
            )),
        ),
    )

    private val profiles get() = harness.router.rows("/ip/hotspot/user/profile")

    /** Plans screen of the saved router, through its details screen's bottom bar; then the new plan form named [name]. */
    private fun openForm(name: String) {
        harness.signIn()
        harness.addRouter()
        harness.launch()
        harness.click("Détails")
        harness.click("Forfaits") // the bottom bar
        harness.click("Nouveau forfait")
        harness.compose.onAllNodes(hasSetTextAction() and hasText("Nom du forfait")).onFirst().performTextReplacement(name)
    }

    @Test
    fun aNewPlanIsSavedThenPushedToTheRouter() {
        openForm("Week-end")
        // A French decimal comma is the decimal point, not a character to drop.
        harness.compose.onAllNodes(hasSetTextAction() and hasText(Strings.purchasePriceOptional)).onFirst().performTextReplacement("12,50")
        harness.click("Ajouter le forfait")
        harness.waitUntil { profiles.any { it["name"] == "Week-end" } }
        harness.waitFor("Week-end")
        assertEquals("2M/2M", profiles.single { it["name"] == "Week-end" }["rate-limit"])
        val plan = harness.koin<PlanRepository>().listPlans().single { it.name == "Week-end" }
        assertEquals("Week-end", plan.routerProfileName)
        assertEquals(12.5, plan.price, 0.0)
    }

    @Test
    fun offlineModeKeepsTheNewPlanOnThePhone() {
        harness.koin<SecureStorage>().put("pref_offline_mode", "true")
        openForm("Hors ligne")
        // The router goes away while the form is open: the plan is kept, listed from the phone.
        harness.router.stop()
        harness.click("Ajouter le forfait")
        harness.waitFor("Hors ligne")
        harness.waitFor("Nouveau forfait")
        assertTrue(harness.koin<PlanRepository>().listPlans().any { it.name == "Hors ligne" })
        assertFalse(profiles.any { it["name"] == "Hors ligne" })
        assertFalse(harness.has("Profil MikroTik non synchronisé", substring = true))
    }

    @Test
    fun withoutOfflineModeAFailedPushKeepsThePlanAndSaysSo() {
        openForm("Nuit")
        harness.router.stop()
        harness.click("Ajouter le forfait")
        harness.waitFor("Forfait créé localement. Profil MikroTik non synchronisé.")
        assertTrue(harness.koin<PlanRepository>().listPlans().any { it.name == "Nuit" })
    }

    /** The plan « Soirée » saved on the phone for the router's profile of that name; then the plans screen. */
    private fun openSoirée() {
        harness.signIn()
        harness.addRouter()
        runBlocking {
            harness.koin<PlanRepository>().savePlan(
                InternetPlan(id = "c0ffee0000", name = "Soirée", durationMinutes = 240, rateLimit = "4M/2M", sharedUsers = 2, routerProfileName = "Soirée"),
                syncToRouter = false,
            ).getOrThrow()
        }
        harness.launch()
        harness.click("Détails")
        harness.click("Forfaits") // the bottom bar
    }

    @Test
    fun applyToRouterWritesThePlansRateOntoItsProfile() {
        openSoirée()
        harness.click("Appliquer au routeur")
        harness.waitFor("Appliqué au routeur: Soirée")
        harness.waitUntil { profiles.single { it["name"] == "Soirée" }["rate-limit"] == "4000k/2000k" }
        assertEquals("2", profiles.single { it["name"] == "Soirée" }["shared-users"])
    }

    @Test
    fun deletedOnThePhoneOnlyTheRouterKeepsTheProfile() {
        openSoirée()
        harness.click("Supprimer")
        harness.click("Supprimer localement")
        harness.waitUntil { harness.koin<PlanRepository>().listPlans().isEmpty() }
        assertTrue(profiles.any { it["name"] == "Soirée" })
        // The list's way back leaves it.
        harness.click("Retour")
        harness.waitUntil { !harness.has("Nouveau forfait") }
    }
}
