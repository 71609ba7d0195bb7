/*
 * Runs SSH operations against a router through JSch: one-shot command execution, SFTP upload and
 * download, and long-lived local port forwards. Every connection uses the PinnedSshHosts
 * repository with strict host key checking, a WifiBoundSocketFactory for its socket, and
 * allowLegacyRouterOs to append older algorithms. sshExec, sshPutFile and withSftp each open a
 * fresh session and disconnect it in finally blocks. sshForwardLocal instead keeps sessions and
 * assigned ports in the shared SshForwards maps, under that object's lock, until sshCloseForwards
 * clears them. Blocking work runs on Dispatchers.IO.
 */
package com.obtelin.ticket.platform

import com.jcraft.jsch.ChannelExec
import com.jcraft.jsch.ChannelSftp
import com.jcraft.jsch.JSch
import com.jcraft.jsch.Session
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

// SSH via JSch.
//  - Les sockets passent par WifiBoundSocketFactory.
//  - Compatible legacy : DH group14-SHA1, RSA-SHA1, aes128/256-ctr & cbc, hmac-sha1.

suspend fun sshExec(host: String, port: Int, user: String, password: String, command: String, timeoutMs: Int = 8000, hostKeyAlias: String? = null): String = withContext(Dispatchers.IO) {
    val jsch = JSch()
    jsch.setHostKeyRepository(PinnedSshHosts)
    // A port of zero or less falls back to the standard SSH port 22, so port -1 connects to 22.
    val session = jsch.getSession(user, host, if (port > 0) port else 22)
    session.setSocketFactory(WifiBoundSocketFactory(timeoutMs))
    session.setPassword(password)
    if (!hostKeyAlias.isNullOrBlank()) session.setHostKeyAlias(hostKeyAlias)
    // With "yes", JSch rejects a host whose key is not already in the pinned repository instead of
    // adding it. When an alias is given, the key is looked up under the alias rather than the host
    // name.
    session.setConfig("StrictHostKeyChecking", "yes")
    session.allowLegacyRouterOs()
    session.timeout = timeoutMs
    // One deadline covers the whole read loop, so a command that keeps producing output still ends
    // after timeoutMs. With the default 8000 ms, it falls 8,000,000,000 ns after this point, and
    // connection time counts against it.
    val deadlineNanos = System.nanoTime() + timeoutMs.toLong() * 1_000_000L
    try {
        session.connect(timeoutMs)
        val channel = session.openChannel("exec") as ChannelExec
        try {
            channel.setCommand(command)
            val stdinBytes = BoundedSshOutput()
            val stderr = BoundedSshOutput()
            channel.setErrStream(stderr); val ins = channel.inputStream
            channel.connect(timeoutMs)
            val buf = ByteArray(4096)
            var result: String
            while (true) {
                // Cancellation and the deadline are checked on each pass and inside the drain
                // loop, so steady output cannot keep the coroutine past either one.
                currentCoroutineContext().ensureActive()
                if (System.nanoTime() >= deadlineNanos) throw java.net.SocketTimeoutException("Délai SSH dépassé. Vérifiez le résultat sur le routeur avant de relancer une commande.")
                // available() keeps reads from blocking. The loop drains whatever has arrived,
                // then sleeps 50 ms at the bottom before polling again.
                while (ins.available() > 0) {
                    currentCoroutineContext().ensureActive()
                    if (System.nanoTime() >= deadlineNanos) throw java.net.SocketTimeoutException("Délai SSH dépassé")
                    val read = ins.read(buf); if (read < 0) break; stdinBytes.write(buf, 0, read)
                }
                if (channel.isClosed) {
                    // A closed channel may still hold buffered bytes, so the outer loop goes
                    // around again to drain them before the result is built.
                    if (ins.available() > 0) continue; channel.disconnect()
                    val out = stdinBytes.toString(Charsets.UTF_8.name())
                    val err = stderr.toString(Charsets.UTF_8.name())
                    // Stderr is appended after stdout, with a newline only when stdout is
                    // non-empty. For example, out "" and err "bad" gives "bad", while out "ok" and
                    // err "bad" gives "ok\nbad".
                    val merged = buildString { append(out); if (err.isNotBlank()) { if (isNotEmpty()) append('\n'); append(err) } }
                    // Blank combined output becomes a placeholder text, so callers never receive
                    // an empty string.
                    result = merged.ifBlank { "(aucune sortie)" }
                    break
                }
                delay(50)
            }
            result
        } finally { channel.disconnect() }
    } finally { session.disconnect() }
}

// Écriture d'un fichier sur le routeur via SFTP (création des dossiers manquants).
suspend fun sshPutFile(host: String, port: Int, user: String, password: String, remotePath: String, content: String, timeoutMs: Int = 12000, hostKeyAlias: String? = null): Unit = withContext(Dispatchers.IO) {
    val jsch = JSch()
    jsch.setHostKeyRepository(PinnedSshHosts)
    val session = jsch.getSession(user, host, if (port > 0) port else 22)
    session.setSocketFactory(WifiBoundSocketFactory(timeoutMs))
    session.setPassword(password)
    if (!hostKeyAlias.isNullOrBlank()) session.setHostKeyAlias(hostKeyAlias)
    session.setConfig("StrictHostKeyChecking", "yes")
    session.allowLegacyRouterOs()
    session.timeout = timeoutMs
    try {
        session.connect(timeoutMs)
        val channel = session.openChannel("") as ChannelSftp
        channel.connect(timeoutMs)
        try {
            // Blank segments are dropped, so "/flash/dir/f.rsc" yields [flash, dir, f.rsc]. The
            // folders checked are then "flash" and "flash/dir", without a leading slash.
            val parts = remotePath.split('/').filter { it.isNotBlank() }
            if (parts.size > 1) { // crée les dossiers intermédiaires s'ils manquent
                var acc = StringBuilder()
                // A failed stat is taken to mean the folder is missing. mkdir errors are swallowed
                // too, so a folder that cannot be made only shows up when put fails.
                for (d in parts.dropLast(1)) { acc.append(d); val p = acc.toString(); if (runCatching { channel.stat(p) }.isFailure) runCatching { channel.mkdir(p) }; acc.append('/') }
            }
            // OVERWRITE replaces any existing file, and the text is written as UTF-8 bytes.
            channel.put(ByteArrayInputStream(content.encodeToByteArray()), remotePath, ChannelSftp.OVERWRITE)
        } finally { channel.disconnect() }
    } finally { session.disconnect() }
}

/**
 * Opens a fresh session and SFTP channel, runs block on the channel and returns its value. Both
 * are disconnected even if block throws.
 */
private suspend fun <T> withSftp(host: String, port: Int, user: String, password: String, timeoutMs: Int, hostKeyAlias: String?, block: (ChannelSftp) -> T): T = withContext(Dispatchers.IO) {
    val jsch = JSch()
    jsch.setHostKeyRepository(PinnedSshHosts)
    val session = jsch.getSession(user, host, if (port > 0) port else 22)
    session.setSocketFactory(WifiBoundSocketFactory(timeoutMs))
    session.setPassword(password)
    if (!hostKeyAlias.isNullOrBlank()) session.setHostKeyAlias(hostKeyAlias)
    session.setConfig("StrictHostKeyChecking", "yes")
    session.allowLegacyRouterOs()
    session.timeout = timeoutMs
    try {
        session.connect(timeoutMs)
        val channel = session.openChannel("") as ChannelSftp
        channel.connect(timeoutMs)
        try { block(channel) } finally { channel.disconnect() }
    } finally { session.disconnect() }
}

suspend fun sshPutBytes(host: String, port: Int, user: String, password: String, remotePath: String, bytes: ByteArray, timeoutMs: Int = 20000, hostKeyAlias: String? = null): Unit = withSftp(host, port, user, password, timeoutMs, hostKeyAlias) { channel ->
    val parts = remotePath.split('/').filter { it.isNotBlank() }
    var acc = StringBuilder()
    // Uses the same folder creation as sshPutFile. A single-segment path gives an empty dropLast
    // list, so nothing is created.
    for (d in parts.dropLast(1)) { acc.append(d); val p = acc.toString(); if (runCatching { channel.stat(p) }.isFailure) runCatching { channel.mkdir(p) }; acc.append('/') }
    channel.put(ByteArrayInputStream(bytes), remotePath, ChannelSftp.OVERWRITE)
}

/**
 * Downloads the whole remote file into memory and returns its bytes.
 */
suspend fun sshGetFile(host: String, port: Int, user: String, password: String, remotePath: String, timeoutMs: Int = 20000, hostKeyAlias: String? = null): ByteArray = withSftp(host, port, user, password, timeoutMs, hostKeyAlias) { channel ->
    val out = ByteArrayOutputStream(); channel.get(remotePath, out); out.toByteArray()
}

// Ouvre un tunnel L vers un hôte/port côté routeur. La session SSH est réutilisée pour une même clé.
suspend fun sshForwardLocal(key: String, host: String, port: Int, user: String, password: String, targetHost: String, targetPort: Int, hostKeyAlias: String? = null, timeoutMs: Int = 15000): Int = withContext(Dispatchers.IO) {
    // The lock on SshForwards serializes all forward setup and teardown, including the connect
    // call, so concurrent callers with one key share a single session.
    synchronized(SshForwards) {
        // Ports are cached per session key and target, so key "r1" with target "web" port 80 is
        // stored under "r1|web:80".
        val targetKey = "$key|$targetHost:$targetPort"
        var session = SshForwards.sessions[key]?.takeIf { it.isConnected }
        if (session == null) {
            // When the cached session is missing or disconnected, every port recorded under this
            // key's prefix belonged to it. Those entries are dropped before reconnecting.
            SshForwards.ports.keys.filter { it.startsWith("$key|") }.forEach { SshForwards.ports.remove(it) }
            val jsch = JSch()
            jsch.setHostKeyRepository(PinnedSshHosts)
            session = jsch.getSession(user, host, if (port > 0) port else 22).apply {
                setSocketFactory(WifiBoundSocketFactory(timeoutMs))
                setPassword(password)
                if (!hostKeyAlias.isNullOrBlank()) setHostKeyAlias(hostKeyAlias)
                setConfig("StrictHostKeyChecking", "yes")
                allowLegacyRouterOs()
                // The long-lived session has no read timeout. Keepalives every 20 s are used
                // instead to notice a dead link.
                timeout = 0
                setServerAliveInterval(20_000)
                connect(timeoutMs)
            }
            SshForwards.sessions[key] = session
        }
        // A known target returns its cached local port. Otherwise JSch binds local port 0, which
        // picks a free port, and the returned number is cached.
        SshForwards.ports[targetKey] ?: session!!.setPortForwardingL("", 0, targetHost, targetPort).also { SshForwards.ports[targetKey] = it }
    }
}

fun sshCloseForwards() { synchronized(SshForwards) {
    // Disconnect errors are ignored so every session gets a disconnect call and both maps are
    // always cleared.
    SshForwards.sessions.values.forEach { runCatching { it.disconnect() } }
    SshForwards.sessions.clear(); SshForwards.ports.clear()
} }

// Ajoute des algorithmes hérités (DH SHA-1, RSA SHA-1…) pour les anciennes versions de RouterOS. N'enlève rien.
fun Session.allowLegacyRouterOs() {
    // Merges extra algorithm names into a comma-separated config value. Current names stay first
    // and in their order, so additions get the lowest preference; for example, mac current
    // "hmac-sha2-256" plus these extras gives "hmac-sha2-256,hmac-sha1".
    fun add(key: String, vararg extra: String) {
        // On part de la configuration de la Session (ou des défauts globaux), puis on ajoute les
        // algorithmes manquants.
        val current = (getConfig(key) ?: JSch.getConfig(key) ?: "").split(',').filter { it.isNotBlank() }
        val merged = (current + extra.filterNot { it in current }).joinToString(",")
        setConfig(key, merged)
    }
    add(
        "",
        "diffie-hellman-group14-sha1",
        "diffie-hellman-group-exchange-sha1",
        "diffie-hellman-group1-sha1",
    )
    // algorithmes de clé hôte / signature
    add(
        "server_host_key",
        "ssh-rsa",
        "",
    )
    // chiffrements (CBC + CTR)
    add(
        "cipher.s2c",
        "aes128-ctr",
        "aes256-ctr",
        "aes128-cbc",
        "aes256-cbc",
        "",
    )
    // JSch negotiates each direction separately, so client-to-server needs the same cipher list as
    // server-to-client.
    add(
        "cipher.c2s",
        "aes128-ctr",
        "aes256-ctr",
        "aes128-cbc",
        "aes256-cbc",
        "",
    )
    // MAC
    add(
        "mac.s2c",
        "hmac-sha1",
        "hmac-sha2-256",
    )
    // As with ciphers, the client-to-server MAC list is extended separately from the
    // server-to-client one.
    add(
        "mac.c2s",
        "hmac-sha1",
        "hmac-sha2-256",
    )
}
