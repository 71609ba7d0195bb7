package com.obtelin.ticket.data.accounts

const val ACC_MARK = ""

const val ACC_PREFIX = ""
