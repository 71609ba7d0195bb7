package com.obtelin.ticket.ui.navigation

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obtelin.ticket.MainActivity
import com.obtelin.ticket.data.repository.RouterRepository
import org.jetbrains.compose.resources.AndroidContextProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.annotation.Config

/**
 * First launch, onboarding skipped: the navigation opens on its start screen (router setup when
 * no router is saved, the launcher when one is). Nobody is signed in; the start screens must still
 * show without crashing.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class NavigationTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun firstLaunchWithoutRouterLeadsToRouterSetup() {
        Robolectric.setupContentProvider(AndroidContextProvider::class.java, "com.obtelin.ticket.resources.AndroidContextProvider")
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Passer").performClick()
            compose.onAllNodesWithText("Connecter un routeur").onFirst().assertIsDisplayed()
        }
    }

    @Test
    fun skipOnboardingWithASavedRouterOpensTheLauncher() {
        Robolectric.setupContentProvider(AndroidContextProvider::class.java, "com.obtelin.ticket.resources.AndroidContextProvider")
        GlobalContext.get().get<RouterRepository>().save("Boutique", "127.0.0.1", "admin", "secret", port = 1)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Passer").performClick()

            // Start route: the launcher, since a router is saved. It is a start-flow route, shown
            // without the drawer, so the drawer is not tried from here.
            compose.onAllNodesWithText("Mes routeurs").onFirst().assertIsDisplayed()
        }
    }
}
