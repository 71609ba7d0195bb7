/*
 * Stand-in for a MikroTik router's SSH service (a device), started by RouterOsStub on its loopback
 * address; not part of the app. Apache MINA SSHD: password login with the router's user, SFTP over
 * the router's files (a temporary folder, which the router's /file table lists), and exec commands
 * in RouterOS console syntax (`/ip hotspot user add name=a`, `/ip/hotspot/user/print`,
 * `/import file-name=x.rsc`, `/export`, `:put`), run against the same tables as the API, and port
 * forwards out from the router (to the LAN hosts that RouterOsStub.lanHosts serves on this machine).
 */
package stubs

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory
import org.apache.sshd.client.future.OpenFuture
import org.apache.sshd.common.channel.Channel
import org.apache.sshd.common.session.Session
import org.apache.sshd.common.util.buffer.Buffer
import org.apache.sshd.common.util.buffer.ByteArrayBuffer
import org.apache.sshd.common.util.threads.ThreadUtils
import org.apache.sshd.server.Environment
import org.apache.sshd.server.forward.AcceptAllForwardingFilter
import org.apache.sshd.server.forward.DirectTcpipFactory
import org.apache.sshd.server.forward.TcpForwardingFilter
import org.apache.sshd.server.forward.TcpipServerChannel
import org.apache.sshd.server.ExitCallback
import org.apache.sshd.server.SshServer
import org.apache.sshd.server.auth.password.PasswordAuthenticator
import org.apache.sshd.server.channel.ChannelSession
import org.apache.sshd.server.command.Command
import org.apache.sshd.server.command.CommandFactory
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider
import org.apache.sshd.sftp.server.SftpSubsystemFactory
import java.io.InputStream
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.io.path.isDirectory
import kotlin.io.path.readBytes
import kotlin.io.path.relativeTo

class RouterSshServer(private val router: RouterOsStub, private val root: Path) {
    private val server: SshServer = SshServer.setUpDefaultServer()

    val port: Int get() = if (server.isStarted) server.port else -1

    fun start(address: String, port: Int = 0) {
        server.host = address
        server.port = port
        server.keyPairProvider = SimpleGeneratorHostKeyProvider()
        server.passwordAuthenticator = PasswordAuthenticator { u, p, _ -> u == router.user && p == router.password }
        server.fileSystemFactory = VirtualFileSystemFactory(root)
        server.subsystemFactories = listOf(SftpSubsystemFactory())
        server.commandFactory = CommandFactory { _, line -> Console(line) }
        // Port forwards (ssh -L) go out from the router: to a host of its LAN where one is served here (RouterOsStub.lanHosts).
        server.forwardingFilter = AcceptAllForwardingFilter.INSTANCE
        server.channelFactories = server.channelFactories.filterNot { it is DirectTcpipFactory } + LanForwards()
        server.start()
    }

    fun stop() {
        runCatching { server.stop(true) }
    }

    /** Direct TCP/IP channels whose target, when it is a host:port of the router's LAN served here, goes to where that host listens. */
    private inner class LanForwards : TcpipServerChannel.TcpipFactory(TcpForwardingFilter.Type.Direct) {
        override fun createChannel(session: Session): Channel = object : TcpipServerChannel(type, ThreadUtils.noClose(executorService)) {
            override fun doInit(buffer: Buffer): OpenFuture {
                val host = buffer.string
                val port = buffer.int
                val local = router.lanHosts["$host:$port"]
                return super.doInit(ByteArrayBuffer().apply {
                    putString(if (local == null) host else "127.0.0.1"); putInt((local ?: port).toLong())
                    putString(buffer.string); putInt(buffer.int.toLong())
                })
            }
        }
    }

    /** One exec channel: runs [line] on the router's tables, prints what the console would. */
    private inner class Console(private val line: String) : Command {
        private var out: OutputStream? = null
        private var err: OutputStream? = null
        private var exit: ExitCallback? = null
        override fun setInputStream(input: InputStream) = Unit
        override fun setOutputStream(output: OutputStream) { out = output }
        override fun setErrorStream(error: OutputStream) { err = error }
        override fun setExitCallback(callback: ExitCallback) { exit = callback }
        override fun destroy(channel: ChannelSession) = Unit
        override fun start(channel: ChannelSession, env: Environment) {
            Thread({
                val text = StringBuilder()
                val ok = runCatching { runScript(line, text) }.onFailure { text.append(it.message).append('\n') }.isSuccess
                runCatching { (if (ok) out else err)?.apply { write(text.toString().toByteArray()); flush() } }
                exit?.onExit(if (ok) 0 else 1)
            }, "routeros-ssh-exec").apply { isDaemon = true }.start()
        }
    }

    /** Runs each command of [script] (lines or `;`), stopping at the first error as the console does. */
    fun runScript(script: String, out: StringBuilder) {
        var menu = ""
        for (raw in splitOutsideQuotes(script.replace("\\\n", " "), setOf('\n', ';'))) {
            val words = splitOutsideQuotes(raw.trim(), setOf(' ', '\t')).filter { it.isNotBlank() }
            if (words.isEmpty() || words[0].startsWith("#")) continue
            if (words[0] == ":put") { out.append(words.drop(1).joinToString(" ") { unquote(it) }).append('\n'); continue }
            if (words[0] == ":log") { router.call("/log/add", mapOf("topics" to words.getOrElse(1) { "info" }, "message" to words.drop(2).joinToString(" ") { unquote(it) })); continue }
            if (words[0].startsWith(":")) continue
            // Path words (with spaces or slashes) up to the verb; `/ip hotspot` alone changes the current menu.
            val path = ArrayList<String>()
            if (!words[0].startsWith("/")) path += menu.split('/').filter { it.isNotEmpty() }
            var i = 0
            while (i < words.size && !words[i].contains('=') && words[i] != "where") {
                path += words[i].split('/').filter { it.isNotEmpty() }
                i++
                if (path.lastOrNull() in VERBS) break
            }
            if (path.lastOrNull() !in VERBS && i == words.size) { menu = path.joinToString("/"); continue }
            val attrs = LinkedHashMap<String, String>()
            val queries = ArrayList<String>()
            var where = false
            for (w in words.drop(i)) when {
                w == "where" -> where = true
                where && w.contains('=') -> queries += w.substringBefore('=') + "=" + unquote(w.substringAfter('='))
                w.contains('=') -> attrs[w.substringBefore('=')] = unquote(w.substringAfter('='))
                else -> attrs["numbers"] = unquote(w)
            }
            val cmd = "/" + path.joinToString("/")
            if (cmd == "/export") {
                out.append(router.exportScript())
                continue
            }
            if (cmd == "/import") {
                val file = attrs["file-name"] ?: error("expected file-name")
                runScript(String(root.resolve(file).readBytes()), out)
                continue
            }
            val rows = router.call(cmd, attrs, queries)
            if (path.last() == "print") rows.forEachIndexed { n, row ->
                val flag = if (row["disabled"] == "true") "X" else " "
                out.append("%2d %s ".format(n, flag)).append(row.filterKeys { it != ".id" && it != "disabled" }
                    .entries.joinToString(" ") { (k, v) -> if (v.contains(' ') || v.isEmpty()) "$k=\"$v\"" else "$k=$v" }).append('\n')
            }
        }
    }

    private fun unquote(s: String) = if (s.length >= 2 && s.startsWith('"') && s.endsWith('"')) s.substring(1, s.length - 1).replace("\\\"", "\"") else s

    private fun splitOutsideQuotes(s: String, seps: Set<Char>): List<String> {
        val parts = ArrayList<String>()
        val cur = StringBuilder()
        var quoted = false
        var i = 0
        while (i < s.length) {
            val c = s[i]
            when {
                c == '\\' && i + 1 < s.length -> { cur.append(c).append(s[i + 1]); i++ }
                c == '"' -> { quoted = !quoted; cur.append(c) }
                !quoted && c in seps -> { parts += cur.toString(); cur.clear() }
                else -> cur.append(c)
            }
            i++
        }
        parts += cur.toString()
        return parts
    }

    companion object {
        private val VERBS = setOf("print", "add", "set", "remove", "enable", "disable", "import", "reboot", "install",
            "check-for-updates", "download", "flush", "export", "upgrade")
        private val TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault())

        /**
         * Brings the /file [table] in line with the folder [root]: rows whose file is gone are
         * written back (their `contents`) or dropped with their file, new files get rows, and each
         * row shows the file's type, size, time and (small files) contents. [before] are the names
         * the table listed before a command, so a row that the command removed deletes its file.
         */
        internal fun syncFiles(root: Path, table: MutableList<MutableMap<String, String>>, before: Set<String>?,
                               newRow: (Map<String, String>) -> MutableMap<String, String>) {
            if (before != null) {
                before.filter { name -> table.none { it["name"] == name } }.forEach { root.resolve(it).toFile().deleteRecursively() }
                table.forEach { row ->
                    val name = row["name"] ?: return@forEach
                    val file = root.resolve(name)
                    if (name !in before && row["type"] == "directory") Files.createDirectories(file)
                    val contents = row["contents"] ?: if (name !in before && row["type"] != "directory") "" else return@forEach
                    if (!Files.exists(file) || String(file.readBytes()) != contents) {
                        Files.createDirectories(file.parent)
                        Files.write(file, contents.toByteArray())
                    }
                }
            }
            val onDisk = Files.walk(root).use { paths -> paths.filter { it != root }.toList() }
                .associateBy { it.relativeTo(root).toString().replace('\\', '/') }
            table.removeAll { it["name"] !in onDisk }
            onDisk.forEach { (name, path) ->
                val row = table.firstOrNull { it["name"] == name } ?: newRow(mapOf("name" to name)).also { table += it }
                val dir = path.isDirectory()
                row["type"] = if (dir) "directory" else "file"
                row["size"] = if (dir) "0" else Files.size(path).toString()
                row["creation-time"] = TIME.format(Files.getLastModifiedTime(path).toInstant())
                if (!dir && Files.size(path) < 4096) row["contents"] = String(path.readBytes()) else row.remove("contents")
            }
        }
    }
}
