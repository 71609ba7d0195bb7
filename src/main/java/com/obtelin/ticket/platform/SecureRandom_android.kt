package com.obtelin.ticket.platform

import java.security.SecureRandom

private val generator = SecureRandom()

actual fun secureRandomIndex(bound: Int): Int = generator.nextInt(bound)
