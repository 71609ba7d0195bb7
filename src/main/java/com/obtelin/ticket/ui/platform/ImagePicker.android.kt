/*
 * Returns a function that opens the system content picker for any image type. The chosen image is
 * read fully into memory, decoded, shrunk so its longer side fits maxSize, re-encoded and passed
 * to onPicked. A cancelled pick, an unreadable stream, undecodable data or any thrown exception
 * ends silently without calling onPicked.
 */
package com.obtelin.ticket.ui.platform

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import java.io.ByteArrayOutputStream

/**
 * Sélecteur d'image natif. Redimensionne au max `maxSize` px puis ré-encode :
 * `compress = true` → JPEG qualité 72 ; sinon PNG sans perte.
 */
@Composable
fun rememberImagePicker(
    maxSize: Int,
    compress: Boolean,
    onPicked: (ByteArray) -> Unit,
): () -> Unit {
    val ctx = LocalContext.current
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        val bytes = runCatching {
            val raw = ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return@rememberLauncherForActivityResult
            val src = BitmapFactory.decodeByteArray(raw, 0, raw.size) ?: return@rememberLauncherForActivityResult
            // The ratio is capped at 1, so small images are never enlarged; for example, 4000x3000
            // with maxSize 1024 gives 0.256 and a 1024x768 result.
            val ratio = minOf(1f, maxSize.toFloat() / maxOf(src.width, src.height))
            val scaled = if (ratio < 1f) {
                // coerceAtLeast(1) stops very thin images from scaling to a zero width or height.
                Bitmap.createScaledBitmap(src, (src.width * ratio).toInt().coerceAtLeast(1), (src.height * ratio).toInt().coerceAtLeast(1), true)
            } else src
            ByteArrayOutputStream().use { out ->
                if (compress) scaled.compress(Bitmap.CompressFormat.JPEG, 72, out)
                else scaled.compress(Bitmap.CompressFormat.PNG, 100, out)
                out.toByteArray()
            }
        }.getOrNull() ?: return@rememberLauncherForActivityResult
        onPicked(bytes)
    }
    return { launcher.launch("image/*") }
}
