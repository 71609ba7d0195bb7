/*
 * Serializable record of one client's connection state and traffic, deriving total use and its
 * share of the profile's byte cap.
 */
package com.obtelin.ticket.domain.model

import kotlinx.serialization.Serializable

/**
 * Un cliente con su perfil actual, si está conectado ahora, y su consumo
 * combinado (descargado + subido).
 */
@Serializable
data class ClientUsage(
    val name: String,
    val profile: String = "",
    val comment: String = "",
    val uptime: String = "",
    val limitUptime: String = "",
    val bytesIn: Long = 0,
    val bytesOut: Long = 0,
    /** Límite de datos del perfil actual, en bytes. null si no tiene tope. */
    val limitBytes: Long? = null,
    val online: Boolean = false,
    val address: String = "",
    val macAddress: String = "",
    val disabled: Boolean = false,
) {
    val usedBytes: Long get() = bytesIn + bytesOut

    /**
     * For example, 750 bytes used of a 1000 limit gives 0.75, and 1500 is clamped to 1.
     */
    val dataFraction: Float
        get() = if (limitBytes != null && limitBytes > 0) {
            (usedBytes.toFloat() / limitBytes.toFloat()).coerceIn(0f, 1f)
        } else {
            // A null or non-positive cap yields 0 and avoids dividing by zero.
            0f
        }
}
