/*
 * Lifecycle of a repair step; new steps start as PENDING.
 */
package com.obtelin.ticket.data.doctor

enum class FixState { PENDING, RUNNING, DONE, FAILED, SKIPPED }
