/*
 * Maps each sound to a tone and a duration, plays it on a fresh notification-stream ToneGenerator,
 * and schedules that generator's release on the main looper after the tone ends.
 */
package com.obtelin.ticket.platform

import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper

fun playPlatformSound(sound: JpSound) {
    val (tone, durationMs) = when (sound) {
        JpSound.Success -> ToneGenerator.TONE_PROP_ACK to 260
        JpSound.Error -> 21 to 350
        JpSound.Print -> ToneGenerator.TONE_PROP_BEEP2 to 180
        JpSound.Tap -> ToneGenerator.TONE_PROP_BEEP to 90
        JpSound.RadarSweep -> ToneGenerator.TONE_PROP_BEEP to 35
        JpSound.RadarPing -> ToneGenerator.TONE_PROP_BEEP2 to 120
        JpSound.NewRouter -> 41 to 420
    }
    runCatching {
        // Volume is on the 0–100 scale: the short radar sweep plays at 25 and every other sound at
        // 80.
        val generator = ToneGenerator(AudioManager.STREAM_NOTIFICATION, if (sound == JpSound.RadarSweep) 25 else 80)
        generator.startTone(tone, durationMs)
        // Libère le générateur une fois le son joué (évite les fuites de ressources).
        Handler(Looper.getMainLooper()).postDelayed({ runCatching { generator.release() } }, durationMs + 250L)
    }
}
