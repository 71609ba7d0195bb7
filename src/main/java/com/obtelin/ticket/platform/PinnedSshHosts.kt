/*
 * Implements JSch's HostKeyRepository as trust-on-first-use pinning in private SharedPreferences.
 * check stores a SHA-256 fingerprint of the first key a host presents and throws if a later key
 * differs. The add, remove and getHostKey members do nothing, so check is the only place where
 * pins are read or written.
 */
package com.obtelin.ticket.platform

import android.content.Context
import android.util.Base64
import com.jcraft.jsch.HostKey
import com.jcraft.jsch.HostKeyRepository
import com.jcraft.jsch.UserInfo
import java.security.MessageDigest

/** Epingle les clés SSH après la première connexion (trust-on-first-use), dans les SharedPreferences.
 *  - clé INCONNUE → on l'apprend (comme `yes` à la 1re `ssh`) ;
 *  - clé DIFFÉRENTE → erreur levée, jamais d'acceptation automatique.
 * Accepter silencieusement une nouvelle clé effacerait la protection. */
internal object PinnedSshHosts : HostKeyRepository {

    /**
     * Produces a fixed-length Base64 string, without line breaks, that serves as both the
     * preference key and the stored pin.
     */
    private fun digest(bytes: ByteArray): String =
        Base64.encodeToString(
            MessageDigest.getInstance("SHA-256").digest(bytes),
            Base64.NO_WRAP,
        )

    override fun getKnownHostsRepositoryID(): String = "ObteLin pinned SSH hosts"

    /**
     * Locks on the singleton, so two first connections to the same host cannot interleave their
     * read and write.
     */
    @Synchronized
    override fun check(host: String, key: ByteArray): Int {
        val context = AndroidRuntime.appContext ?: error("Contexte SSH indisponible")
        val prefs = context.getSharedPreferences("ssh_host_pins", Context.MODE_PRIVATE)
        // Pins are keyed by the exact host string, so a router reached by name and by IP address
        // gets two separate pins.
        val hostKey = digest(host.encodeToByteArray())
        val presentedKey = digest(key)
        val pinned = prefs.getString(hostKey, null)
        if (pinned == null) {
            // commit writes synchronously and returns false on failure. check then throws, so the
            // connection fails instead of going ahead with a key that was never saved.
            check(prefs.edit().putString(hostKey, presentedKey).commit()) {
                "Impossible de mémoriser la clé SSH"
            }
            return HostKeyRepository.OK
        }
        // A mismatch throws IllegalStateException rather than returning a JSch status code.
        if (pinned != presentedKey) {
            error(
                "La clé SSH de $host a changé. Vérifiez l’identité du routeur sur " +
                    "un réseau de confiance avant toute intervention.",
            )
        }
        return HostKeyRepository.OK
    }

    override fun add(hostkey: HostKey, ui: UserInfo?) = Unit
    override fun remove(host: String, type: String) = Unit
    override fun remove(host: String, type: String, key: ByteArray) = Unit
    override fun getHostKey(): Array<HostKey> = emptyArray()
    override fun getHostKey(host: String?, type: String?): Array<HostKey> = emptyArray()
}
