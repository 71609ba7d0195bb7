package com.obtelin.ticket.domain.model

import kotlinx.serialization.Serializable

/** 计时模式。 */
@Serializable
enum class PlanTimeType { ELAPSED, PAUSED }
