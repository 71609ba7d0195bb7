/*
 * Renders a full-screen PIN keypad and decides when to pass the typed digits to onPinEntered and
 * when to call onUnlocked. Digit keys go through press, which checks the PIN silently on each key
 * once it has four digits. The check key goes through submit, which, on refusal, clears the PIN,
 * shows the error and shakes the dots. The erase key goes through erase, which counts the
 * correction of a refused entry as a failure. All of these share the remembered state, and both
 * failure paths go through countFailure, which can start a countdown that disables every key.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinColors
import zenrolia.composeapp.generated.resources.Res
import zenrolia.composeapp.generated.resources.app_icon_1024
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.painterResource
import kotlin.math.roundToInt

/**
 * Verrouillage PIN plein écran : l'agent saisit au moins 4 chiffres ; dès 4
 * chiffres le PIN est vérifié à chaque touche, ou confirmé avec ✓ (⌫ pour corriger).
 *
 * - Indicateurs : points animés.
 * - Sécurité : secousse des points sur erreur ; compteur de tentatives échouées
 *   → verrouillage temporaire (30 s) tous les 5 essais ratés.
 */
@Composable
fun LockScreen(onPinEntered: (String) -> Boolean, onUnlocked: () -> Unit) {
    var pin by remember { mutableStateOf("") }
    var showError by remember { mutableStateOf(false) }
    // Number of counted failures; it is never reset here, so the lockout comes back on the 5th,
    // 10th, 15th failure and so on.
    var attempts by remember { mutableStateOf(0) }
    var lockedFor by remember { mutableStateOf(0) } // secondes restantes
    // Set when a silent check in press refuses the current digits; it lets erase count that
    // refusal once, and countFailure clears it so the same refusal is not counted twice.
    var rejected by remember { mutableStateOf(false) } // saisie en cours déjà refusée
    // Horizontal offset of the dot row in pixels; it rests at 0 and only moves during the failure
    // shake.
    val shake = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()

    // Décompte du verrouillage temporaire.
    LaunchedEffect(lockedFor) {
        // The effect is keyed on lockedFor, so each decrement restarts it; one tick per second
        // brings 30 down to 0, and it stops there because the guard fails.
        if (lockedFor > 0) { delay(1000); lockedFor -= 1 }
    }

    fun countFailure() {
        attempts += 1
        rejected = false
        // Example: with attempts at 4, the next failure makes 5 and 5 % 5 == 0, so a 30 s lockout
        // starts; 6 through 9 do not lock.
        if (attempts % 5 == 0) lockedFor = 30
    }

    fun fail() {
        countFailure()
        showError = true
        pin = ""
        // The shake runs in the composition scope so fail returns at once; six 45 ms steps make a
        // shake of about 270 ms that ends back at 0.
        scope.launch {
            listOf(18f, -16f, 12f, -8f, 4f, 0f).forEach { v ->
                shake.animateTo(v, tween(45))
            }
        }
    }

    fun submit() {
        // The check key is already disabled under these conditions; this guard repeats the rule
        // inside the function itself.
        if (pin.length < 4 || lockedFor > 0) return
        if (onPinEntered(pin)) onUnlocked() else fail()
    }

    // A refusal here only sets rejected; it does not count a failure, show an error or clear the
    // PIN, so the agent can keep typing toward a longer PIN.
    fun press(key: String) {
        if (lockedFor > 0) return
        showError = false
        // At 8 digits the key is ignored, but the unchanged PIN is still checked again below.
        if (pin.length < 8) pin += key
        // Déverrouille sans ✓ dès que le PIN saisi est accepté.
        if (pin.length >= 4) {
            if (onPinEntered(pin)) onUnlocked() else rejected = true
        }
    }

    fun erase() {
        // On an empty PIN, dropLast leaves it empty, so the erase key can stay enabled without a
        // length check.
        pin = pin.dropLast(1).also { showError = false }
        // Corriger une saisie refusée compte comme une tentative échouée.
        if (rejected) countFailure()
    }

    Box(
        modifier = Modifier.fillMaxSize().background(
            Brush.verticalGradient(listOf(Color(0xFF0B1E2B), ObteLinColors.navyDeep, Color(0xFF05090F)))
        ),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 32.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Image(
                painter = painterResource(Res.drawable.app_icon_1024),
                contentDescription = "Acme",
                modifier = Modifier.size(72.dp).clip(RoundedCornerShape(20.dp)),
            )
            Spacer(Modifier.height(16.dp))
            Text("Acme", color = Color.White, fontSize = 30.sp, fontWeight = FontWeight.Black)
            Text(
                text = when {
                    // The lockout message wins over the error and the prompt, and its text shows
                    // the seconds left.
                    lockedFor > 0 -> Strings.tr("Trop d'essais. Réessayez dans $lockedFor s", "Too many attempts. Retry in $lockedFor s")
                    showError -> Strings.wrongPin
                    else -> Strings.enterPin
                },
                color = if (showError || lockedFor > 0) ObteLinColors.error else ObteLinColors.textSecondary,
                fontSize = 14.sp,
            )
            Spacer(Modifier.height(24.dp))
            // Points du PIN (taille animée au remplissage).
            Row(
                modifier = Modifier.offset { IntOffset(shake.value.roundToInt(), 0) },
                horizontalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // Always at least four dots; beyond four, one dot per digit, up to eight.
                val filled = maxOf(4, pin.length)
                repeat(filled) { i ->
                    val lit = i < pin.length
                    // Unfilled dots shrink to 0.7, so their diameter is 16 × 0.7 = 11.2 dp against
                    // 16 dp when filled.
                    val size by animateFloatAsState(
                        targetValue = if (lit) 1f else 0.7f,
                        animationSpec = tween(150),
                        label = "dot$i",
                    )
                    // Filled dots are solid and empty ones only have a ring; both turn to the
                    // error color while showError is set.
                    Box(
                        modifier = Modifier
                            .size((16f * size).dp)
                            .clip(CircleShape)
                            .background(if (lit) (if (showError) ObteLinColors.error else ObteLinColors.signal) else Color.Transparent)
                            .border(1.5.dp, (if (showError) ObteLinColors.error else ObteLinColors.signal).copy(alpha = 0.7f), CircleShape),
                    )
                }
            }
            Spacer(Modifier.height(36.dp))
            // Keypad
            val keys = listOf(listOf("1", "2", "3"), listOf("4", "5", "6"), listOf("7", "8", "9"), listOf("⌫", "0", "✓"))
            Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                keys.forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(22.dp)) {
                        // During a lockout every key, erase included, is disabled, and the check
                        // key also needs at least four digits.
                        row.forEach { k ->
                            val enabled = lockedFor == 0 && !(k == "✓" && pin.length < 4)
                            val bg = when {
                                k == "✓" -> if (enabled) ObteLinColors.signal else Color.White.copy(alpha = 0.05f)
                                k == "⌫" -> Color.Transparent
                                else -> Color.White.copy(alpha = 0.06f)
                            }
                            // The key label picks the action: erase, check, or, for any other key,
                            // append that digit.
                            Box(
                                modifier = Modifier.size(72.dp).clip(CircleShape).background(bg).clickable(enabled = enabled) {
                                    when (k) {
                                        "⌫" -> erase()
                                        "✓" -> submit()
                                        else -> press(k)
                                    }
                                },
                                contentAlignment = Alignment.Center,
                            ) {
                                // The check key gets dark text only when it is enabled, against
                                // its signal background; digits are drawn larger than the two
                                // symbols.
                                Text(
                                    text = k,
                                    color = if (k == "✓" && enabled) ObteLinColors.navyDeep else Color.White,
                                    fontSize = if (k.first().isDigit()) 26.sp else 22.sp,
                                    fontWeight = FontWeight.SemiBold,
                                )
                            }
                        }
                    }
                }
            }
            Spacer(Modifier.height(20.dp))
            Text(
                Strings.tr("Vos données restent chiffrées sur ce téléphone.", "Your data stays encrypted on this phone."),
                color = ObteLinColors.textMuted, fontSize = 11.sp, modifier = Modifier.fillMaxWidth(),
                textAlign = androidx.compose.ui.text.style.TextAlign.Center,
            )
        }
    }
}
