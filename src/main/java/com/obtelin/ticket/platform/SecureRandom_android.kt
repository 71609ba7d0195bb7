/*
 * Draws uniform indexes in 0 until bound from one shared SecureRandom; bound must be positive.
 */
package com.obtelin.ticket.platform

import java.security.SecureRandom

private val generator = SecureRandom()

fun secureRandomIndex(bound: Int): Int = generator.nextInt(bound)
