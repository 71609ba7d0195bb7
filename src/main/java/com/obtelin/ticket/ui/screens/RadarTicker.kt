/*
 * Plays the radar sweep sound every 1.4 seconds without end and stops only when its coroutine is
 * cancelled.
 */
package com.obtelin.ticket.ui.screens

import com.obtelin.ticket.platform.JpSound
import com.obtelin.ticket.platform.SoundFx

import kotlinx.coroutines.delay

internal suspend fun radarTicker() {
    while (true) {
        SoundFx.play(JpSound.RadarSweep)
        delay(1400L)
    }
}
