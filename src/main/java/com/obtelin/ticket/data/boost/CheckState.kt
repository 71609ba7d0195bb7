/*
 * Severity of a network check; only BAD and WARN count as problems.
 */
package com.obtelin.ticket.data.boost

enum class CheckState { OK, WARN, BAD, INFO }
