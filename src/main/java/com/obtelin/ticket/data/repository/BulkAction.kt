package com.obtelin.ticket.data.repository

/** Bulk lifecycle action for one batch of vouchers. */
enum class BulkAction { DISABLE, ENABLE, DELETE }
