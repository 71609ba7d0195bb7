/*
 * Holds a device clock reading and derives whether its date looks unsynchronized, plus a single
 * display line.
 */
package com.obtelin.ticket.data.repository

import kotlin.text.contains
import kotlin.text.isBlank

/**
 * For example, blank date, time "12:00" and blank timezone display as "? 12:00".
 */
data class RouterClock(
  val date: String,   // 设备日期，含 1970 视为未同步
  val time: String,
  val timezone: String)
{
  /** 日期未同步？ */
  val looksUnset get() = date.isBlank() || date.contains("1970")

  /** 显示用文本：日期为空时显示 "?"，有时区时附在括号中 */
  val display: String get() =
    "${date.ifBlank { "?" }} $time" +
      if (timezone.isNotBlank()) "  ($timezone)" else ""
}
