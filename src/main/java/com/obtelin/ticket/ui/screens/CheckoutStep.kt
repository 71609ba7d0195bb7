/*
 * Names the two checkout steps, RECAP and PAY, visible only in this file.
 */
package com.obtelin.ticket.ui.screens

private enum class CheckoutStep { RECAP, PAY }
