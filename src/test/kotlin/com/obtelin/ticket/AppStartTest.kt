package com.obtelin.ticket

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.jetbrains.compose.resources.AndroidContextProvider
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.annotation.Config

/** The app starts as Android starts it (ObteLinApp, then MainActivity) and shows its first screen. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AppStartTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun firstLaunchShowsTheWelcomeCarousel() {
        Robolectric.setupContentProvider(AndroidContextProvider::class.java, "com.obtelin.ticket.resources.AndroidContextProvider")
        ActivityScenario.launch(MainActivity::class.java).use {
            assertNull(ObteLinApp.startupError)
            compose.onNodeWithText("Vendez vos tickets WiFi").assertIsDisplayed()
        }
    }
}
