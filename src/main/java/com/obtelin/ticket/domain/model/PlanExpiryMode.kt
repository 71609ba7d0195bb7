package com.obtelin.ticket.domain.model

import kotlinx.serialization.Serializable

/** 方案到期后的处理方式：移除，或仅通知。 */
@Serializable
enum class PlanExpiryMode { REMOVE, NOTICE }
