/*
 * Holds one health entry: a label, its displayed value, and a JpTone.
 */
package com.obtelin.ticket.ui.components

data class HealthItem(
    val label: String,
    val value: String,
    val tone: JpTone,
)
