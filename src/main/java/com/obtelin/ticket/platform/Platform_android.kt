/*
 * Reports to shared code that this build is not iOS.
 */
package com.obtelin.ticket.platform

fun isIosPlatform(): Boolean = false
