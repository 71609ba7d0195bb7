/*
 * The root composable that MainActivity shows. It applies the theme and the chosen language, then
 * leads through the app's start flow: the DI error if Koin could not start, the welcome carousel
 * on first launch, the PIN lock when a PIN is set, and then the app's navigation. From the start,
 * whichever of these shows, the app reports its install to the cloud and offers a newer version.
 */
package com.obtelin.ticket

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.navigation.AppNavHost
import com.obtelin.ticket.ui.navigation.AppUpdateStart
import com.obtelin.ticket.ui.screens.LockScreen
import com.obtelin.ticket.ui.screens.OnboardingScreen
import com.obtelin.ticket.ui.theme.ObteLinTheme
import org.koin.compose.koinInject

@Composable
fun App() {
    val startupError = ObteLinApp.startupError
    if (startupError != null) {
        ObteLinTheme {
            Surface(Modifier.fillMaxSize()) {
                Box(Modifier.padding(24.dp), contentAlignment = Alignment.Center) {
                    Text("ObteLin n'a pas pu démarrer : $startupError", color = MaterialTheme.colorScheme.error)
                }
            }
        }
        return
    }
    val prefs = koinInject<AppPreferences>()
    Strings.setLanguage(prefs.language)
    ObteLinTheme(darkTheme = prefs.darkThemeOverride ?: isSystemInDarkTheme()) {
        var onboarded by remember { mutableStateOf(prefs.onboardingSeen) }
        var unlocked by remember { mutableStateOf(!prefs.hasPin) }
        Surface(Modifier.fillMaxSize()) {
            when {
                !onboarded -> OnboardingScreen(onDone = {
                    prefs.onboardingSeen = true
                    onboarded = true
                })
                !unlocked -> LockScreen(onPinEntered = { it == prefs.appPin }, onUnlocked = { unlocked = true })
                else -> AppNavHost(prefs)
            }
            AppUpdateStart(koinInject(), koinInject())
        }
    }
}
