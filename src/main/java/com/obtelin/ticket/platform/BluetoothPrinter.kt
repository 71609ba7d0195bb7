/*
 * Sends raw ESC/POS bytes to a Bluetooth thermal printer over an RFCOMM serial socket, and lists
 * bonded devices to choose from. The address returned by listPairedDevices is what printEscPos
 * expects. Most failures become an empty list or false.
 */
package com.obtelin.ticket.platform

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.UUID

/** Impression ESC/POS sur imprimante thermique Bluetooth (RFCOMM) — Android. */
class BluetoothPrinter(private val context: Context) {

    // UUID SPP (port série) — standard pour les imprimantes thermiques Bluetooth.
    private val sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    private fun adapter(): BluetoothAdapter? =
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

    /**
     * Any failure, such as a refused Bluetooth permission or a missing adapter, yields an empty
     * list; unnamed devices show as "Unknown".
     */
    suspend fun listPairedDevices(): List<PrinterDevice> = try {
        val ad = adapter()
        if (ad == null) emptyList() else {
            ad.bondedDevices.orEmpty().map { d ->
                PrinterDevice(name = d.name ?: "Unknown", address = d.address)
            }
        }
    } catch (_: SecurityException) {
        emptyList()       // permission BLUETOOTH_CONNECT refusée
    } catch (_: Exception) {
        emptyList()
    }

    /** Why a print to [deviceAddress] does not go through, as one line for the user. */
    fun diagnose(deviceAddress: String): String = try {
        val ad = adapter()
        when {
            ad == null -> "Bluetooth absent sur cet appareil."
            !ad.isEnabled -> "Bluetooth désactivé : activez-le puis réessayez."
            ad.bondedDevices.orEmpty().none { it.address == deviceAddress } -> "Imprimante $deviceAddress non appairée."
            else -> "Imprimante $deviceAddress injoignable : allumée, à portée et libre ?"
        }
    } catch (_: SecurityException) {
        "Autorisation Bluetooth refusée."
    }

    suspend fun printEscPos(deviceAddress: String, data: ByteArray): Boolean =
        withContext(Dispatchers.IO) {
            val ad = adapter() ?: return@withContext false
            val device = ad.getRemoteDevice(deviceAddress)
            // Declared outside try so that finally can close it whichever step fails.
            var socket: BluetoothSocket? = null
            try {
                socket = device.createRfcommSocketToServiceRecord(sppUuid)
                ad.cancelDiscovery()   // arrête la recherche avant la connexion
                socket.connect()       // bloquant → on est sur Dispatchers.IO
                // use closes the output stream after the write; the socket itself is closed in
                // finally.
                socket.outputStream.use { out ->
                    out.write(data)
                    out.flush()
                }
                true
            } catch (_: SecurityException) {
                false
            } catch (_: Exception) {
                false
            } finally {
                try { socket?.close() } catch (_: Exception) {}
            }
        }
}
