/*
 * Declares five tone values, from Good to Neutral, with no colours or behaviour attached.
 */
package com.obtelin.ticket.ui.components

enum class JpTone { Good, Warn, Bad, Info, Neutral }
