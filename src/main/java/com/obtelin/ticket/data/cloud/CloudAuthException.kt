/*
 * A plain Exception subclass that carries only a message string.
 */
package com.obtelin.ticket.data.cloud

class CloudAuthException(message: String) : Exception(message)
