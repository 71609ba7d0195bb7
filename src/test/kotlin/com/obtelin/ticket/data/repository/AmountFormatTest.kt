package com.obtelin.ticket.data.repository

import com.obtelin.ticket.data.expiry.ActivityAssistant
import com.obtelin.ticket.data.print.trimPrice
import org.junit.Assert.assertEquals
import org.junit.Test

/** Amounts with cents keep them on screen, on printed tickets and in the daily report. */
class AmountFormatTest {
    @Test
    fun twoDecimalAmountsKeepTheirLastCent() {
        // 1.15 * 100 is 114.99999999999999 as a double.
        assertEquals("1.15", fmtNum(1.15))
        assertEquals("1.15", 1.15.trimPrice())
        assertEquals("1 234,30", ActivityAssistant.formatAmount(1234.3))
        // Truncation stays truncation where the code says so.
        assertEquals("3.45", fmtNum(3.456))
    }
}
