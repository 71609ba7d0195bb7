/*
 * Plain Exception subclass holding only a message, so it can be caught apart from other
 * exceptions.
 */
package com.obtelin.ticket.data.cloud

class VpsAuthException(message: String) : Exception(message)
