/*
 * MikroTik Neighbor Discovery (UDP 5678) replies: a 4-byte header, then type-length-value fields
 * with 16-bit big-endian type and length. parseMndp keeps the fields the scanner shows.
 */
package com.obtelin.ticket.platform

data class MndpDevice(
    val mac: String,
    val ip: String,
    val identity: String,
    val board: String,
    val platform: String,
    val version: String,
)

fun parseMndp(data: ByteArray, length: Int, fromIp: String): MndpDevice? {
    if (length < 4) return null
    var mac = ""; var ip = ""; var identity = ""; var board = ""; var platform = ""; var version = ""
    var i = 4
    while (i + 4 <= length) {
        val type = ((data[i].toInt() and 0xFF) shl 8) or (data[i + 1].toInt() and 0xFF)
        val len = ((data[i + 2].toInt() and 0xFF) shl 8) or (data[i + 3].toInt() and 0xFF)
        i += 4
        if (i + len > length) break
        val value = data.copyOfRange(i, i + len)
        val text = String(value, Charsets.UTF_8)
        when (type) {
            1 -> if (len == 6) mac = value.joinToString(":") { "%02X".format(it.toInt() and 0xFF) }
            5 -> identity = text
            7 -> version = text
            8 -> platform = text
            12 -> board = text
            17 -> if (len == 4) ip = value.joinToString(".") { (it.toInt() and 0xFF).toString() }
        }
        i += len
    }
    if (mac.isEmpty() && identity.isEmpty()) return null
    return MndpDevice(mac, ip.ifEmpty { fromIp }, identity, board, platform, version)
}
