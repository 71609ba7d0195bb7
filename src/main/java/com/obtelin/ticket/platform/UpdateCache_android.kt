/*
 * Deletes only files named update-*: partial downloads always, including names ending .part.apk,
 * and complete APKs that are older than oldBefore in lastModified milliseconds or that obsoleteApk
 * flags.
 */
package com.obtelin.ticket.platform

import java.io.File

/** Supprime les restes des téléchargements abandonnés et les APK anciens ou obsolètes. */
@Suppress("TooGenericExceptionCaught")
fun cleanUpdateCache(
    directory: File,
    oldBefore: Long,
    obsoleteApk: (File) -> Boolean,
) {
    directory.listFiles()
        ?.filter { it.isFile && it.name.startsWith("update-") }
        ?.forEach { file ->
            val partial = file.extension == "part" || file.name.endsWith(".part.apk")
            // Short-circuiting means obsoleteApk is never called for partial files or for APKs
            // already past the age cutoff.
            val obsolete = partial || (
                file.extension == "apk" &&
                    (file.lastModified() < oldBefore || obsoleteApk(file))
            )
            if (obsolete) runCatching { file.delete() }
        }
}
