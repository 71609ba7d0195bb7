package com.obtelin.ticket.data.cloud

/**
 * 信箱尚未驗證；[email] 為需要驗證的信箱。
 */
class CloudVerifyRequiredException(
    val email: String,
    message: String,
) : Exception(message)
