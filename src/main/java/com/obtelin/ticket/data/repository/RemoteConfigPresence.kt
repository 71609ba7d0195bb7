/*
 * Immutable value holding a presence flag, a wgInterface flag and an object count.
 */
package com.obtelin.ticket.data.repository

data class RemoteConfigPresence(val present: Boolean, val wgInterface: Boolean, val objectCount: Int)
