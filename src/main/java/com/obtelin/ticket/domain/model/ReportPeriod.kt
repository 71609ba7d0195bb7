/*
 * Lists the three report periods, serializable via kotlinx.serialization.
 */
package com.obtelin.ticket.domain.model

import kotlinx.serialization.Serializable

@Serializable
enum class ReportPeriod { DAY, WEEK, MONTH }
