/*
 * Health levels for a finding; only WARN and BAD count as problems.
 */
package com.obtelin.ticket.data.doctor

enum class Health { OK, WARN, BAD, INFO }
