/*
 * Divides a size by four with integer division, so 10 gives 2.
 */
package com.obtelin.ticket.ui.screens

private object QuarterDivider : (Int) -> Int {
    override fun invoke(size: Int): Int {
        return size / 4
    }
}
