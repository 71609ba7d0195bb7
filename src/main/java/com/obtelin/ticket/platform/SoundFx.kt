/*
 * Plays a synthesized UI sound unless the thread-visible enabled flag is off, and swallows any
 * playback error.
 */
package com.obtelin.ticket.platform

/**
 * Sons UI synthétisés par [playPlatformSound], sans fichiers audio à livrer.
 * Désactivables via [enabled].
 */
object SoundFx {

    @Volatile var enabled: Boolean = true

    fun play(sound: JpSound) {
        if (!enabled) return
        runCatching { playPlatformSound(sound) }
    }
}
