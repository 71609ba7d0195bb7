/*
 * Runs the suspend block directly and returns its result unchanged.
 */
package com.obtelin.ticket.data.repository

internal suspend fun <T> withVpsBlock(block: suspend () -> T): T =
    block()
