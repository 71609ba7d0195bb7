package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

// ---------------------------------------------------------------------------
// 项目文件共享
// ---------------------------------------------------------------------------

@Serializable
data class VpsShares(
    val shares: List<VpsShare> = emptyList()
)
