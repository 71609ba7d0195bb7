/*
 * Lets Kotlin's Grouping operations, such as eachCount, run over string-map records keyed by their
 * profile entry.
 */
package com.obtelin.ticket.ui.screens

import kotlin.collections.Grouping

/** Groups records by their "profile" field; records without one fall under an empty key. */
class ProfileGrouping(
  private val groupingBy: Iterable<Map<String, String>>,
) : Grouping<Map<String, String>, String> {
  /**
   * Each grouping operation calls this again, so the wrapped iterable must be re-iterable.
   */
  override fun sourceIterator(): Iterator<Map<String, String>> = groupingBy.iterator()

  override fun keyOf(element: Map<String, String>): String = element["profile"] ?: ""
}
