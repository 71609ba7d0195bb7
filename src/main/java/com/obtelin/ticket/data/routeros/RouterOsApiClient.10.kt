/*
 * Implements the client side of the RouterOS API word protocol over a raw socket. Each sentence is
 * a list of words, each prefixed with its variable-length size and ended by a zero-length word.
 * `writeSentence`/`encodeLength` send sentences and `readSentence`/`readLength`/`readWord` read
 * them back. `login` must run first on a fresh socket. The `talk` methods then exchange one
 * command at a time, while `readBatch` and `writeBatch` pipeline several tagged commands behind a
 * single flush. All methods share one socket, so calls on a session must not interleave.
 */
package com.obtelin.ticket.data.routeros

import com.obtelin.ticket.domain.model.RouterConfig
import com.obtelin.ticket.domain.model.RouterIdentity
import com.obtelin.ticket.platform.RawSocket

class RouterOsApiClient : MikrotikClient {

    /** Session authentifiee : parle le protocole de mot RouterOS API sur le socket ouvert. */
    class Session(private val socket: RawSocket) {
        /**
         * Before each outgoing sentence, it is notified with that sentence's first word, which is
         * the command path.
         */
        val operationSafety = RouterOperationSafety()

        /** Login post-6.43 : /login nom + mot de passe en clair, sans challenge MD5. */
        fun login(user: String, password: String) {
            val words = listOf("/login", "=name=$user", "=password=$password")
            // Holds the last `!trap` message. Reading continues to `!done` so the socket is left
            // at a sentence boundary before the refusal is thrown.
            var trap: String? = null
            writeSentence(words)
            while (true) {
                val sentence = readSentence()
                if (sentence.isEmpty()) continue
                when (sentence[0]) {
                    "!done" -> {
                        // Post-6.43, success returns no 'ret' field. Historical MD5 mode returns
                        // a 32-character ret challenge, which this client intentionally does not handle.
                        val ret = parseAttrs(sentence.drop(1))["ret"]
                        // A `ret` of exactly 32 characters marks the challenge reply; any other
                        // `ret`, or none, is treated as success.
                        if (ret != null && ret.length == 32) {
                            throw RuntimeException("Routeur en mode login historique (pre-6.43) non pris en charge.")
                        }
                        if (trap != null) throw RuntimeException("Identifiants refuses: $trap")
                        return
                    }
                    "!trap" -> trap = parseAttrs(sentence.drop(1))["message"]
                    "!fatal" -> throw RuntimeException("Login refuse (fatal).")
                }
            }
        }

        fun readIdentity(): RouterIdentity {
            // All four prints are pipelined in one round trip; each result is taken by its index
            // in this list.
            val results = readBatch(listOf(
                listOf("/system/resource/print", "=.proplist=version,board-name"),
                listOf("/system/identity/print", "=.proplist=name"),
                listOf("/system/routerboard/print", "=.proplist=serial-number"),
                listOf("/system/license/print", "=.proplist=system-id"),
            ))
            // A trap on resource or identity is rethrown as `RouterOsTrapException`. A failed
            // routerboard or license print only yields an empty map, so serial and system-id
            // become empty strings.
            val res = results[0].getOrThrow().firstOrNull().orEmpty()
            val id = results[1].getOrThrow().firstOrNull().orEmpty()
            val routerboard = results[2].getOrNull()?.firstOrNull().orEmpty()
            val license = results[3].getOrNull()?.firstOrNull().orEmpty()
            return RouterIdentity(
                id["name"] ?: "MikroTik",
                res["version"] ?: "unknown",
                res["board-name"],
                (routerboard["serial-number"] ?: "").trim(),
                (license["system-id"] ?: "").trim(),
            )
        }

        /** Envoie [words] et collecte toutes les sentences !re jusqu'a !done / !trap. */
        fun talk(words: List<String>): List<Map<String, String>> {
            writeSentence(words)
            val rows = ArrayList<Map<String, String>>()
            // The trap is only recorded here. The loop keeps reading until `!done`, and then the
            // exception replaces any rows already collected.
            var trap: String? = null
            while (true) {
                val sentence = readSentence()
                if (sentence.isEmpty()) continue
                when (sentence[0]) {
                    "!re" -> rows += parseAttrs(sentence.drop(1))
                    "!done" -> break
                    "!trap" -> trap = parseAttrs(sentence.drop(1))["message"] ?: "erreur RouterOS"
                    "!fatal" -> throw RouterOsTrapException("RouterOS fatal: ${sentence.drop(1).joinToString(" ")}")
                }
            }
            trap?.let { throw RouterOsTrapException(it) }
            return rows
        }

        /**
         * Envoie [words] et draine la reponse jusqu'a !done : les erreurs RouterOS (!trap / !fatal)
         * remontent a l'appelant, une coupure pendant le drainage est ignoree.
         */
        fun talkDetached(words: List<String>) {
            writeSentence(words)
            // Only `RouterOsTrapException` escapes this try. Any other error while draining,
            // including a `RouterTransportException` from `readSentence`, ends the call silently.
            try {
                while (true) {
                    val sentence = readSentence()
                    if (sentence.isEmpty()) continue
                    when (sentence[0]) {
                        "!done" -> return
                        "!trap" -> throw RouterOsTrapException(parseAttrs(sentence.drop(1))["message"] ?: "erreur RouterOS")
                        "!fatal" -> throw RouterOsTrapException("RouterOS fatal: ${sentence.drop(1).joinToString(" ")}")
                    }
                }
            } catch (error: Throwable) {
                // Coupure pendant le drainage : ignoree, seules les erreurs RouterOS remontent.
                if (error is RouterOsTrapException) throw error
            }
        }

        /** "=cle=valeur" -> [cle]=valeur. Les attributs non-"=" (ex. !done .tag=...) sont ignores. */
        private fun parseAttrs(words: List<String>): Map<String, String> {
            val map = LinkedHashMap<String, String>()
            for (word in words) {
                // Words such as `.tag=jpc0` or `ret` without a leading `=` are skipped. A word
                // like `=disabled` with no second `=` maps to an empty string.
                if (!word.startsWith("=")) continue
                val body = word.substring(1)
                // Only the first `=` splits key from value, so values may themselves contain `=`.
                val eq = body.indexOf('=')
                if (eq < 0) {
                    map[body] = ""
                } else {
                    map[body.substring(0, eq)] = body.substring(eq + 1)
                }
            }
            return map
        }

        private fun writeSentence(words: List<String>, flush: Boolean = true) {
            // This runs outside the try below, so whatever it throws reaches the caller unwrapped.
            operationSafety.sending(words.firstOrNull().orEmpty())
            try {
                val encodedWords = words.map { it.encodeToByteArray() }
                // Le dernier octet reste a 0 : mot de longueur nulle qui termine la sentence.
                val total = encodedWords.sumOf { bytes -> encodeLength(bytes.size).size + bytes.size } + 1
                val packet = ByteArray(total)
                var position = 0
                encodedWords.forEach { word ->
                    val prefix = encodeLength(word.size)
                    prefix.copyInto(packet, position)
                    position += prefix.size
                    word.copyInto(packet, position)
                    position += word.size
                }
                socket.write(packet)
                if (flush) socket.flush()
            } catch (error: RouterTransportException) {
                // Transport errors pass through unchanged; every other failure is wrapped so
                // callers catch a single exception type.
                throw error
            } catch (error: Throwable) {
                throw RouterTransportException("Ecriture impossible : connexion perdue.", error)
            }
        }

        /**
         * Expedie un lot de mutations AVANT d'attendre la moindre reponse : chaque commande porte
         * son tag (.tag=jpwN), un seul flush suffit pour tout le groupe. Les !done sont corrélés
         * par ce tag et le résultat de chaque commande est écrit dans [outcomes] à son indice.
         */
        fun writeBatch(commands: List<List<String>>, outcomes: Array<BatchWriteResult?>) {
            if (commands.isEmpty()) return
            // Marks which tags have reached `!done`. A second reply for a finished tag is rejected
            // as uncorrelated.
            val doneByTag = BooleanArray(commands.size)
            // Writes are buffered (`flush = false`) so the whole batch leaves in the single flush
            // below. The tag suffix is the command's index in `commands`.
            commands.forEachIndexed { index, command -> writeSentence(command + ".tag=jpw$index", flush = false) }
            try {
                socket.flush()
            } catch (error: Throwable) {
                throw RouterTransportException("Envoi groupé interrompu", error)
            }
            var remaining = commands.size
            val traps = arrayOfNulls<String>(commands.size)
            while (remaining > 0) {
                val sentence = readSentence()
                if (sentence.isEmpty()) continue
                // `!fatal` aborts the whole batch as a transport failure, even if some commands
                // have already completed.
                if (sentence[0] == "!fatal") throw RouterTransportException("Session RouterOS interrompue")
                // Every reply must carry a `jpw` tag. An untagged sentence ends the batch with an
                // exception, and earlier `outcomes` stay as already written.
                val tag = sentence.firstOrNull { it.startsWith(".tag=jpw") }
                    ?.removePrefix(".tag=jpw")?.toIntOrNull()
                    ?: throw RouterTransportException("Réponse RouterOS non corrélée")
                if (tag !in commands.indices || doneByTag[tag]) {
                    throw RouterTransportException("Réponse RouterOS non corrélée")
                }
                // Sentences other than `!trap`/`!done` are accepted but ignored once their tag
                // checks out.
                when (sentence[0]) {
                    "!trap" -> traps[tag] = parseAttrs(sentence.drop(1))["message"] ?: "Erreur RouterOS"
                    "!done" -> {
                        doneByTag[tag] = true
                        remaining--
                        outcomes[tag] = traps[tag]?.let { BatchWriteResult.Failed(it) } ?: BatchWriteResult.Ok
                    }
                }
            }
        }

        /**
         * Exécute un lot de requêtes lecture-seule EN PARALLÈLE sur la connexion routeur :
         * chaque commande porte son tag (.tag=jpcN) et un seul flush TCP précède l'attente des
         * réponses ; les !re/!done sont corrélés par tag. Seules les commandes /print sont acceptées.
         */
        fun readBatch(commands: List<List<String>>): List<Result<List<Map<String, String>>>> {
            // Runs before the empty check; an empty list passes vacuously and yields an empty
            // result.
            require(commands.all { command -> command.firstOrNull()?.endsWith("/print") == true })
            if (commands.isEmpty()) return emptyList()
            val rowsByTag = List(commands.size) { ArrayList<Map<String, String>>() }
            val trapsByTag = arrayOfNulls<String>(commands.size)
            val doneByTag = BooleanArray(commands.size)
            // Tags use the `jpc` prefix, separate from `writeBatch`'s `jpw`, and reuse the command
            // index as the key into the three per-tag arrays.
            commands.forEachIndexed { tag, command -> writeSentence(command + ".tag=jpc$tag", flush = false) }
            try {
                socket.flush()
            } catch (error: Throwable) {
                throw RouterTransportException("Envoi groupé interrompu", error)
            }
            var remaining = commands.size
            while (remaining > 0) {
                val sentence = readSentence()
                if (sentence.isEmpty()) continue
                if (sentence[0] == "!fatal") throw RouterTransportException("Session RouterOS interrompue")
                val tag = sentence.firstOrNull { it.startsWith(".tag=jpc") }
                    ?.removePrefix(".tag=jpc")?.toIntOrNull()
                    ?: throw RouterTransportException("Réponse RouterOS non corrélée")
                if (tag !in commands.indices || doneByTag[tag]) {
                    throw RouterTransportException("Réponse RouterOS non corrélée")
                }
                when (sentence[0]) {
                    "!re" -> rowsByTag[tag] += parseAttrs(sentence.drop(1))
                    "!trap" -> trapsByTag[tag] = parseAttrs(sentence.drop(1))["message"] ?: "Erreur RouterOS"
                    "!done" -> {
                        doneByTag[tag] = true
                        remaining--
                    }
                }
            }
            // Results keep the order of `commands`. A traps-bearing command fails even if it also
            // returned `!re` rows, and those rows are dropped.
            return rowsByTag.indices.map { tag ->
                trapsByTag[tag]?.let { Result.failure(RouterOsTrapException(it)) } ?: Result.success(rowsByTag[tag].toList())
            }
        }


        /** Lit une sentence (liste de mots jusqu'au mot de longueur 0). */
        private fun readSentence(): List<String> = try {
            val words = ArrayList<String>()
            while (true) {
                val length = readLength()
                if (length == 0) break
                words.add(readWord(length).decodeToString())
            }
            words
        } catch (error: RouterTransportException) {
            throw error
        } catch (error: Throwable) {
            // Any lower-level failure, such as end of stream or an I/O error, is reported as a
            // lost connection.
            throw RouterTransportException("Lecture impossible : connexion perdue.", error)
        }

        /** Lit un mot de [length] octets ; le tampon grandit au fil des octets effectivement recus. */
        private fun readWord(length: Int): ByteArray {
            if (length < 0) throw RouterTransportException("Longueur de mot RouterOS invalide.")
            // The initial buffer is capped at 64 KiB, so a huge declared length does not allocate
            // up front. Example: 200000 is read in chunks of 65536, 65536, then 68928, with the
            // buffer growing to 131072 and then 200000.
            var data = ByteArray(minOf(length, 65536))
            var filled = 0
            while (filled < length) {
                if (filled == data.size) data = data.copyOf(minOf(length.toLong(), data.size * 2L).toInt())
                val chunk = ByteArray(data.size - filled)
                // `readFully` must fill the whole chunk; a short stream surfaces as an exception
                // wrapped by `readSentence`.
                socket.readFully(chunk)
                chunk.copyInto(data, filled)
                filled += chunk.size
            }
            return data
        }

        /**
         * A negative value from `readByte` is treated as end of stream. Otherwise the mask keeps
         * the byte in 0..255.
         */
        private fun readUnsignedByte(): Int = socket.readByte().also { value ->
            if (value < 0) throw RouterTransportException("Connexion routeur interrompue.")
        } and 0xFF

        private fun readLength(): Int {
            val c = readUnsignedByte()
            // The leading bits of the first byte give the field size. Example: bytes 0x80 0xC8
            // match `10xxxxxx`, giving `(0x00 shl 8) or 0xC8 = 200`.
            return when {
                (c and 0x80) == 0x00 -> c
                (c and 0xC0) == 0x80 -> ((c and 0x3F) shl 8) or readUnsignedByte()
                (c and 0xE0) == 0xC0 -> ((c and 0x1F) shl 16) or (readUnsignedByte() shl 8) or readUnsignedByte()
                (c and 0xF0) == 0xE0 -> ((c and 0x0F) shl 24) or (readUnsignedByte() shl 16) or
                    (readUnsignedByte() shl 8) or readUnsignedByte()
                else -> (readUnsignedByte() shl 24) or (readUnsignedByte() shl 16) or
                    (readUnsignedByte() shl 8) or readUnsignedByte()
            }
        }

        /** Encode une longueur au format longueur-variable de l'API mot RouterOS. */
        @Suppress("MagicNumber")
        private fun encodeLength(length: Int): ByteArray = when {
            // Ranges are below 128, 16384, 2097152 and 268435456 for 1 to 4 bytes. Anything larger
            // uses 5 bytes.
            length < 0x80 -> byteArrayOf(length.toByte())
            length < 0x4000 -> {
                // Example: 200 becomes `0x80C8`, sent as 0x80 0xC8, which `readLength` decodes
                // back to 200.
                val v = length or 0x8000
                byteArrayOf((v shr 8).toByte(), v.toByte())
            }
            length < 0x200000 -> {
                val v = length or 0xC00000
                byteArrayOf((v shr 16).toByte(), (v shr 8).toByte(), v.toByte())
            }
            length < 0x10000000 -> {
                val v = length or 0xE0000000.toInt()
                byteArrayOf((v shr 24).toByte(), (v shr 16).toByte(), (v shr 8).toByte(), v.toByte())
            }
            else -> byteArrayOf(
                0xF0.toByte(), (length shr 24).toByte(), (length shr 16).toByte(),
                (length shr 8).toByte(), length.toByte(),
            )
        }
    }

    /**
     * Groups a session with the socket, host, port and `RouterConfig` it was opened for.
     */
    private class Winner(
        val session: Session,
        val socket: RawSocket,
        val host: String,
        val port: Int,
        val target: RouterConfig,
    )
}
