/*
 * Implements X25519 over the field modulo 2^255-19, with each value held as 16 limbs of 16 bits.
 * scalarMult unpacks the bytes and runs a Montgomery ladder built from add, sub, mul and carry. It
 * then divides through inv and encodes the result with pack. Choices that depend on secret bits
 * use conditionalSwap masks instead of branches.
 */
package com.obtelin.ticket.data.security

import com.obtelin.ticket.platform.secureRandomIndex
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

object X25519 {

    // Field elements: multi-precision, limbs base 2^16, stored in a LongArray of 16 limbs.
    private fun newFieldElement(vararg init: Long) = LongArray(16).also { init.copyInto(it) }

    /** Constant 121665 as a field element (limbs 0xDB41, 1). */
    private val K121665 = newFieldElement(56129L, 1L)

    /**
     * Adding 2^16 before the shift and subtracting 1 from the carry lets negative limbs borrow
     * correctly. The carry out of limb 15 wraps into limb 0 times 38, since 2^256 is 38 modulo
     * 2^255-19.
     */
    private fun carry(o: LongArray) {
        var c: Long
        for (i in 0..15) {
            o[i] += (1L shl 16)
            c = o[i] shr 16
            if (i < 15) {
                o[i + 1] += c - 1
            } else {
                o[0] += 38 * (c - 1)
            }
            o[i] -= (c shl 16)
        }
    }

    /** Constant-time swap of p/q if bit `b` is set. */
    private fun conditionalSwap(p: LongArray, q: LongArray, b: Int) {
        // b must be 0 or 1: b=1 makes the mask all ones and swaps the arrays, while b=0 makes it
        // zero and leaves both unchanged.
        val mask = (b - 1).toLong().inv()
        for (i in 0..15) {
            val t = mask and (p[i] xor q[i])
            p[i] = p[i] xor t
            q[i] = q[i] xor t
        }
    }

    /** Reduces n and produces the canonical 32-byte little-endian encoding. */
    private fun pack(n: LongArray): ByteArray {
        val m = LongArray(16)
        val t = n.copyOf()
        carry(t)
        carry(t)
        carry(t)
        // Subtracts p twice. When the top limb does not borrow (b=0), 1-b swaps the difference
        // into t, leaving the residue below p.
        repeat(2) {
            m[0] = t[0] - 0xffed
            for (i in 1..14) {
                m[i] = t[i] - 0xffff - ((m[i - 1] shr 16) and 1)
                m[i - 1] = m[i - 1] and 0xffff
            }
            m[15] = t[15] - 0x7fff - ((m[14] shr 16) and 1)
            val b = ((m[15] shr 16) and 1).toInt()
            m[14] = m[14] and 0xffff
            conditionalSwap(t, m, 1 - b)
        }
        val out = ByteArray(32)
        for (i in 0..15) {
            val v = t[i]
            out[2 * i] = (v and 0xff).toByte()
            out[2 * i + 1] = ((v shr 8) and 0xff).toByte()
        }
        return out
    }

    /** Decode little-endian bytes into a 16-limb field element. */
    private fun unpack(n: ByteArray): LongArray {
        val o = LongArray(16)
        for (i in 0..15) o[i] = (n[2*i].toLong() and 0xff) + ((n[2*i+1].toLong() and 0xff) shl 8)
        // Clears bit 255, so inputs that differ only in that bit decode alike.
        o[15] = o[15] and 0x7fff
        return o
    }

    private fun add(out: LongArray, a: LongArray, b: LongArray) { for (i in 0..15) out[i] = a[i] + b[i] }
    private fun sub(out: LongArray, a: LongArray, b: LongArray) { for (i in 0..15) out[i] = a[i] - b[i] }

    private fun mul(out: LongArray, a: LongArray, b: LongArray) {
        val t = LongArray(31)
        for (i in 0..15) for (j in 0..15) t[i + j] += a[i] * b[j]
        // Terms 16 to 30 fold down times 38. Accumulating in t first lets out alias a or b, which
        // square and the ladder rely on.
        for (i in 0..14) t[i] += 38 * t[i + 16]
        for (i in 0..15) out[i] = t[i]
        carry(out); carry(out)
    }

    private fun square(out: LongArray, a: LongArray) = mul(out, a, a)

    /** out = input^(p-2)  — multiplicative inverse
     */
    private fun inv(out: LongArray, input: LongArray) {
        val c = input.copyOf()
        // p-2 has zeros only at bits 2 and 4, so those steps only square. The loop starts from
        // input, which stands for bit 254.
        for (a in 253 downTo 0) {
            square(c, c)
            if (a != 2 && a != 4) mul(c, c, input)
        }
        c.copyInto(out)
    }

    /** X25519 base point: encoding 9. */
    private val BASE = ByteArray(32).apply { this[0] = 9 }

    /**
     * Escalar-mult X25519: out = scalar · u(point)
     * Returns the 32-byte encoded result.
     */
    fun scalarMult(n: ByteArray, p: ByteArray): ByteArray {
        require(n.size == 32 && p.size == 32)
        val e = n.copyOf()
        // Clamps a copy, so the caller's scalar stays unchanged.
        e[31] = ((e[31].toInt() and 127) or 64).toByte()
        e[0] = (e[0].toInt() and 248).toByte()
        val u = unpack(p)
        val x1 = u.copyOf()
        val x2 = newFieldElement(1); val z2 = newFieldElement()
        val x3 = x1.copyOf();        val z3 = newFieldElement(1)
        val t5 = newFieldElement(); val t6 = newFieldElement()
        // (x2:z2) holds the multiple for the bits read so far and (x3:z3) holds the next one. The
        // paired swaps pick which of them gets doubled.
        for (t in 254 downTo 0) {
            val bit = (e[t ushr 3].toInt() ushr (t and 7)) and 1
            conditionalSwap(x2, x3, bit)
            conditionalSwap(z2, z3, bit)
            add(t5, x2, z2); sub(x2, x2, z2)
            add(z2, x3, z3); sub(x3, x3, z3)
            square(z3, t5); square(t6, x2)
            mul(x2, z2, x2); mul(z2, x3, t5)
            add(t5, x2, z2); sub(x2, x2, z2)
            square(x3, x2); sub(z2, z3, t6)
            mul(x2, z2, K121665); add(x2, x2, z3)
            mul(z2, z2, x2); mul(x2, z3, t6)
            mul(z3, x3, x1); square(x3, t5)
            conditionalSwap(x2, x3, bit)
            conditionalSwap(z2, z3, bit)
        }
        // A zero z2 inverts to zero, so the output then encodes zero.
        val zi = newFieldElement(); inv(zi, z2)
        val q = newFieldElement(); mul(q, x2, zi)
        return pack(q)
    }

    fun publicKey(privateKey: ByteArray) = scalarMult(privateKey, BASE)

    // ── Geração / codificação ──

    /** Chave privada com clamp X25519 (bits altos/baixos ajustados conforme a RFC). */
    fun newPrivateKey(): ByteArray {
        val k = ByteArray(32)
        for (i in 0 until 32) k[i] = secureRandomIndex(256).toByte()   // RNG criptográfico
        // scalarMult repeats this clamp, so the stored key equals the scalar actually used.
        k[0] = (k[0].toInt() and 248).toByte()
        k[31] = ((k[31].toInt() and 127) or 64).toByte()
        return k
    }

    @OptIn(ExperimentalEncodingApi::class)
    fun b64(k: ByteArray): String = Base64.encode(k)

    /**
     * Surrounding whitespace is trimmed, and malformed Base64 throws IllegalArgumentException.
     */
    @OptIn(ExperimentalEncodingApi::class)
    fun fromB64(s: String): ByteArray = Base64.decode(s.trim())

    /** Par de chaves: retorna (privada base64, publica base64). */
    fun keyPair(): Pair<String, String> {
        val sk = newPrivateKey()
        return b64(sk) to b64(publicKey(sk))
    }
}
