/*
 * Turns a Ticket or a fixed test message into one ESC/POS byte array and hands it, with a device
 * address, to BluetoothPrinter.printEscPos, returning that call's Boolean result. Each receipt is
 * built as an ordered list of chunks: INIT first, then alignment, bold and size toggles wrapped
 * around text lines, then line feeds and CUT; the chunks are joined in that order. The printer
 * keeps a style until it is changed, so every BOLD_ON or SIZE_DOUBLE is followed by a reset before
 * the next plain line.
 */
package com.obtelin.ticket.data.print

import com.obtelin.ticket.domain.model.Ticket
import com.obtelin.ticket.platform.BluetoothPrinter
import com.obtelin.ticket.platform.PrinterDevice

/**
 * Build a real ESC/POS byte stream for one voucher and ask the BluetoothPrinter
 * to physically send it.
 *
 * Only text and ESC/POS control codes are sent, no image data.
 */
class EscPosPrinterService(
    private val bluetoothPrinter: BluetoothPrinter,
) {
    /** ESC/POS control sequences, sent verbatim by the platform layer. */
    private companion object {
        val INIT = byteArrayOf(0x1B, 0x40)                          // ESC @ — init printer
        val CUT = byteArrayOf(0x1D, 0x56, 0x00)                     // GS V 0 — full cut
        val ALIGN_LEFT = byteArrayOf(0x1B, 0x61, 0x00)              // ESC a 0
        val ALIGN_CENTER = byteArrayOf(0x1B, 0x61, 0x01)            // ESC a 1
        val BOLD_ON = byteArrayOf(0x1B, 0x45, 0x01)                 // ESC E 1
        val BOLD_OFF = byteArrayOf(0x1B, 0x45, 0x00)                // ESC E 0
        val SIZE_DOUBLE = byteArrayOf(0x1D, 0x21, 0x11)             // GS ! 0x11 (2x2)
        val SIZE_NORMAL = byteArrayOf(0x1D, 0x21, 0x00)             // GS ! 0
    }

    suspend fun pairedPrinters(): List<PrinterDevice> = bluetoothPrinter.listPairedDevices()

    suspend fun printTicket(deviceAddress: String, ticket: Ticket, businessName: String = "ObteLin Ticket"): Boolean {
        val payload = buildTicketBytes(ticket, businessName)
        return bluetoothPrinter.printEscPos(deviceAddress, payload)
    }

    suspend fun printTest(deviceAddress: String, businessName: String = "ObteLin Ticket"): Boolean {
        val payload = buildList<ByteArray> {
            add(INIT)
            add(ALIGN_CENTER); add(BOLD_ON); add(SIZE_DOUBLE)
            add(line(businessName))
            add(SIZE_NORMAL); add(BOLD_OFF)
            add(line("TEST D'IMPRESSION"))
            add(line("================================"))
            add(ALIGN_LEFT)
            add(line("Imprimante OK"))
            add(line("Encodage : ABC 123 - / ."))
            add(ALIGN_CENTER)
            add(line("================================"))
            add(line("ObteLin"))
            add(byteArrayOf(0x0A, 0x0A, 0x0A))
            add(CUT)
        }.reduce { acc, b -> acc + b }
        return bluetoothPrinter.printEscPos(deviceAddress, payload)
    }

    /**
     * The test receipt with its rules [width] characters wide (the paper's line). It fails with no
     * message when the printer does not take it; [diagnose] tells why.
     */
    suspend fun printTest(address: String, width: Int): Result<Unit> {
        val rule = line("=".repeat(width))
        val payload = listOf(
            INIT, ALIGN_CENTER, BOLD_ON, SIZE_DOUBLE, line("ObteLin Ticket"), SIZE_NORMAL, BOLD_OFF,
            line("TEST D'IMPRESSION"), rule, ALIGN_LEFT, line("Imprimante OK"), line("Largeur : $width"),
            ALIGN_CENTER, rule, line("ObteLin"), byteArrayOf(0x0A, 0x0A, 0x0A), CUT,
        ).reduce { acc, b -> acc + b }
        return if (bluetoothPrinter.printEscPos(address, payload)) Result.success(Unit) else Result.failure(IllegalStateException())
    }

    /** Why a print to [address] does not go through (Bluetooth off, printer not paired or out of reach). */
    fun diagnose(address: String): String = bluetoothPrinter.diagnose(address)

    // -----------------------------------------------------------------------
    // Buffer building helpers.
    // -----------------------------------------------------------------------
    fun buildTicketBytes(ticket: Ticket, businessName: String): ByteArray {
        val b = buildList<ByteArray> {
            add(INIT)
            // Text of 16 characters or fewer prints at double size, where it spans the same 32
            // columns as the rule lines; longer text falls back to normal size, since a
            // 20-character name would need 40 columns when doubled.
            add(ALIGN_CENTER); add(BOLD_ON); add(if (businessName.length <= 16) SIZE_DOUBLE else SIZE_NORMAL)
            add(line(businessName))
            add(SIZE_NORMAL); add(BOLD_OFF)
            add(line("TICKET WIFI"))
            add(line("================================"))

            add(ALIGN_LEFT)
            add(line("Forfait : ${ticket.planName}"))
            add(line("Validite: ${ticket.planName}"))
            add(line("Prix    : ${ticket.price.trimPrice()}"))
            add(line("--------------------------------"))

            add(ALIGN_CENTER)
            add(line("Identifiant"))
            add(BOLD_ON); add(if (ticket.username.length <= 16) SIZE_DOUBLE else SIZE_NORMAL)
            add(line(ticket.username))
            add(SIZE_NORMAL); add(BOLD_OFF)

            // The password block is skipped when the password is blank or identical to the
            // username, so a voucher whose login equals its password shows a single code.
            if (ticket.password.isNotBlank() && ticket.password != ticket.username) {
                add(line("Mot de passe"))
                add(BOLD_ON); add(if (ticket.password.length <= 16) SIZE_DOUBLE else SIZE_NORMAL)
                add(line(ticket.password))
                add(SIZE_NORMAL); add(BOLD_OFF)
            }

            add(line("================================"))
            add(line("Merci - Propulse par ObteLin"))
            // Three extra line feeds advance the paper past the last text before CUT.
            add(byteArrayOf(0x0A, 0x0A, 0x0A))
            add(CUT)
        }
        // The list always starts with INIT, so reduce never sees an empty list; chunks are
        // concatenated in insertion order.
        return b.reduce { acc, x -> acc + x }
    }

    /**
     * The trailing newline makes the printer print and advance one line, and the text is encoded
     * as UTF-8, so non-ASCII characters become multi-byte sequences.
     */
    private fun line(text: String): ByteArray = (text + "\n").encodeToByteArray()
}
