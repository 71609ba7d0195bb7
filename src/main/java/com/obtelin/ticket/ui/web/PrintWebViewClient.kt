/*
 * Once a WebView finishes loading ticket HTML, hands it to the system print service after a short
 * delay, choosing a receipt-roll or A4 page from the size the HTML declares.
 */
package com.obtelin.ticket.ui.web

import android.content.Context
import android.print.PrintAttributes
import android.print.PrintManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import kotlin.jvm.internal.Ref

/**
 * The shared flag lets repeated page loads of one WebView start at most one print job.
 */
class PrintWebViewClient(
    private val submitted: Ref.BooleanRef,
    private val ctx: Context,
    private val jobName: String,
    private val html: String
) : WebViewClient() {
    override fun onPageFinished(view: WebView, url: String?) {
        if (submitted.element) return
        // The flag is set before posting, so a second onPageFinished during the delay returns
        // early.
        submitted.element = true
        view.postDelayed({
            try {
                val pm = ctx.getSystemService(Context.PRINT_SERVICE) as PrintManager
                pm.print(
                    jobName,
                    PrintAdapter(view.createPrintDocumentAdapter(jobName), view),
                    PrintAttributes.Builder()
                        .setMediaSize(
                            // 58 mm receipt roll when the HTML declares that page size
                            if (html.contains("size:58mm 110mm")) {
                                // MediaSize takes mils, so 58 mm / 25.4 × 1000 gives about 2283
                                // and 110 mm gives about 4331.
                                PrintAttributes.MediaSize("RECEIPT_58", "Ticket 58 mm", 2283, 4331)
                            } else {
                                PrintAttributes.MediaSize.ISO_A4
                            }
                        )
                        .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                        .build()
                )
            } catch (e: Throwable) {
                // Anything thrown by the service lookup, the adapter or the print call is shown in
                // a toast instead of escaping the posted callback.
                Toast.makeText(
                    ctx,
                    "Impossible d’ouvrir l’impression ou le PDF : ${e.message ?: ""}",
                    Toast.LENGTH_LONG
                ).show()
                printHtmlCleanup(view)
            }
        }, 350L)
    }
}
