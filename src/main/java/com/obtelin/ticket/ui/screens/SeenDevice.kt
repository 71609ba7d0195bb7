/*
 * Holds a seen device's mac, ip, name and source; equality compares all four.
 */
package com.obtelin.ticket.ui.screens

data class SeenDevice(val mac: String, val ip: String, val name: String, val source: String)
