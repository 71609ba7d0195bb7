/*
 * Holds one port's details as an immutable value, visible only within this file.
 */
package com.obtelin.ticket.ui.screens

/**
 * Only bridge, address and portId accept null; the other fields are required.
 */
internal data class Port(val id: String, val name: String, val type: String, val running: Boolean, val disabled: Boolean, val comment: String, val bridge: String?, val address: String?, val speed: String, val portId: String?)
