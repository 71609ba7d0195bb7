/*
 * Three ways a device limit can count devices, each with a display label.
 */
package com.obtelin.ticket.data.accounts

/** Comment comptent les appareils d'une limite. */
enum class DeviceMode(val label: String) {
    SIMULTANEOUS("En même temps"),
    FIRST("Verrouillé sur ses premiers appareils"),
    LIST("Appareils précis (adresses MAC)"),
}
