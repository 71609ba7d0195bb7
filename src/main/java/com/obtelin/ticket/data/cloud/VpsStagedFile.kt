package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

// ---------------------------------------------------------------------------
// 项目文件共享
// ---------------------------------------------------------------------------

/** 已上传文件的引用 */
@Serializable
data class VpsStagedFile(
    val token: String = "",
    val url: String = "",
    val size: Long = 0,
    val sha256: String = ""
)
