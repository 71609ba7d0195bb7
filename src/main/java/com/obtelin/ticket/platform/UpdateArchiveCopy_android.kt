/*
 * Streams an update into output in 64 KiB chunks while hashing it with SHA-256, checking the size
 * and checking for cancellation before every read. Any failed check throws
 * IllegalArgumentException carrying a user-facing message.
 */
package com.obtelin.ticket.platform

import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

suspend fun copyVerifiedUpdate(
    input: InputStream,
    output: OutputStream,
    length: Long,
    sha256: String,
    progress: (Float) -> Unit,
) {
    val expected = sha256.trim()
    // A non-blank fingerprint must be exactly 64 hex digits, and a blank one skips the final
    // comparison.
    require(expected.isEmpty() || expected.matches(Regex("[a-fA-F0-9]{64}"))) {
        "Empreinte de mise à jour invalide."
    }
    val digest = MessageDigest.getInstance("SHA-256")
    val buffer = ByteArray(64 * 1024)
    var total = 0L
    while (true) {
        currentCoroutineContext().ensureActive()
        val count = input.read(buffer)
        if (count < 0) break
        if (count == 0) continue
        total += count
        require(length < 0 || total <= length) { "Taille de mise à jour incohérente." }
        output.write(buffer, 0, count)
        digest.update(buffer, 0, count)
        // Progress is capped at 0.99, so completion is left to the caller. A negative length means
        // the size is unknown, which turns off both the progress reports and the size checks.
        if (length > 0) progress((total.toFloat() / length).coerceIn(0f, 0.99f))
    }
    currentCoroutineContext().ensureActive()
    require(total > 0 && (length < 0 || total == length)) {
        "Téléchargement incomplet. Réessayez avec une connexion stable."
    }
    val actual = digest.digest().joinToString("") { "%02x".format(it) }
    require(expected.isEmpty() || expected.equals(actual, ignoreCase = true)) {
        "Empreinte SHA-256 invalide : fichier corrompu ou altéré."
    }
}
