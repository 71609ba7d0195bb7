/*
 * Models one RouterOS file-system entry by its full flat path, and derives its parent folder,
 * short name and extension, plus whether the built-in editor opens it; companion helpers turn the
 * router's size field into bytes and bytes into a short label.
 */
package com.obtelin.ticket.data.files

/**
 * Un élément du système de fichiers RouterOS.
 *
 * Chaque élément porte le chemin complet dans [name]
 * (ex. `flash/hotspot/phones/recap.txt`).
 */
data class RouterFile(
    val id: String,       // identifiant interne RouterOS, ex. "*21"
    val name: String,     // chemin complet en arborescence plate
    val type: String,     // "directory", "file", "unknown", …
    val size: Long,       // taille en octets
    val created: String,  // date telle que renvoyée par le routeur
) {
    /**
     * Disk entries count as folders, so they are never text.
     */
    fun isDir(): Boolean = type == "directory" || type == "disk"

    /** Dossier parent, `""` pour les éléments de premier niveau. */
    val parent: String get() = name.substringBeforeLast('/', "")

    /** Nom court d'affichage (sans le chemin). */
    val baseName: String get() = name.substringAfterLast('/')

    /** Extension en minuscules (après le dernier point), `""` si absente. */
    val extension: String get() = baseName.substringAfterLast('.', "").lowercase()

    /** Fichier « texte » que l'on ouvre dans l'éditeur intégré. */
    val isText: Boolean get() = !isDir() && extension in TEXT

    companion object {
        /**
         * Checked against the lowercased extension, so "INDEX.HTML" counts as text.
         */
        val TEXT = setOf(
            "html", "htm", "css", "js", "txt", "rsc", "json",
            "svg", "xml", "md", "csv", "conf", "log", "auto.rsc",
        )

        /** `size` arrive soit en octets (nombre) soit formaté (`2 KiB`). */
        fun parseSize(raw: String?): Long {
            // Spaces are stripped first, so "2 KiB" becomes "2KiB"; null or blank input ends up
            // returning 0.
            val s = raw?.trim().orEmpty().replace(" ", "")
            s.toLongOrNull()?.let { return it }
            // Only the case-sensitive suffixes B, KiB, MiB and GiB are accepted; anything else
            // returns 0.
            val m = Regex("^([\\d.]+)(B|KiB|MiB|GiB)$").find(s) ?: return 0
            val n = m.groupValues[1].toDoubleOrNull() ?: return 0
            val mult = when (m.groupValues[2]) {
                "KiB" -> 1024.0
                "MiB" -> 1024.0 * 1024
                "GiB" -> 1024.0 * 1024 * 1024
                else -> 1.0
            }
            // Fractions truncate: "1.5KiB" gives 1536, and "0.5B" gives 0.
            return (n * mult).toLong()
        }

        /** Taille lisible, ex. `1.2 Ko`. */
        fun human(bytes: Long): String = when {
            // Integer division keeps one truncated decimal: 1,572,864 bytes give 15728640 /
            // 1048576 = 15, shown as "1.5 Mo"; 1500 bytes give "1.4 Ko".
            bytes >= 1024 * 1024 -> "${bytes * 10 / (1024 * 1024) / 10.0} Mo"
            bytes >= 1024 -> "${bytes * 10 / 1024 / 10.0} Ko"
            else -> "$bytes o"
        }
    }
}
