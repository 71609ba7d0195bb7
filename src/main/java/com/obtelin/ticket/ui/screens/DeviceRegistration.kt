/*
 * What the network map saves for one device in the router: its name.
 */
package com.obtelin.ticket.ui.screens

data class DeviceRegistration(val name: String)
