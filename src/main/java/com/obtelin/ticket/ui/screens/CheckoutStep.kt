/*
 * Names the two checkout steps, RECAP and PAY, of CheckoutScreen.
 */
package com.obtelin.ticket.ui.screens

internal enum class CheckoutStep { RECAP, PAY }
