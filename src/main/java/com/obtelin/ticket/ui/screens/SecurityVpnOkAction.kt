/*
 * Builds a suspend action that does nothing and returns "OK".
 */
package com.obtelin.ticket.ui.screens

internal fun securityVpnOkAction(): suspend () -> String = { "OK" }
