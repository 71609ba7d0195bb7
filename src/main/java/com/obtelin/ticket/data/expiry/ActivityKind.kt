/*
 * Defines the fixed set of categories that each ActivityEvent's kind must take.
 */
package com.obtelin.ticket.data.expiry

enum class ActivityKind { SOLD, EXPIRED, REMOVED, REPORT, INFO }
