package com.obtelin.ticket.data.routeros

/**
 * Cache cle/valeur de routes ; [None] ne conserve rien.
 */
interface RouteCache {
    fun get(key: String): String?
    fun put(key: String, value: String)

    object None : RouteCache {
        override fun get(key: String): String? = null
        override fun put(key: String, value: String) = Unit
    }
}
