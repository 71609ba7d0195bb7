/*
 * Prints an HTML document through the system print dialog: an off-screen WebView on the current
 * activity loads the page, PrintWebViewClient starts the job once it is loaded, and PrintAdapter
 * destroys the WebView when the job ends.
 */
package com.obtelin.ticket.ui.web

import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.webkit.WebView
import com.obtelin.ticket.platform.AndroidRuntime
import com.obtelin.ticket.ui.i18n.Strings
import kotlin.jvm.internal.Ref

// The WebViews being printed, kept reachable until their job ends.
private val printing = mutableListOf<WebView>()

/** Must run on the main thread; throws when no activity is shown. */
fun printHtml(html: String, jobName: String) {
    val activity = AndroidRuntime.currentActivity
        ?: error(Strings.tr("Aucun écran actif pour imprimer.", "No active screen to print from."))
    val view = WebView(activity)
    view.settings.javaScriptEnabled = true
    view.webViewClient = PrintWebViewClient(Ref.BooleanRef(), activity, jobName, html)
    printing += view
    view.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
}

/** Releases a WebView started by printHtml. */
fun printHtmlCleanup(view: WebView) {
    if (printing.remove(view)) view.destroy()
}

/** Passes every call to the WebView's own adapter, then releases the WebView when the job ends. */
class PrintAdapter(private val delegate: PrintDocumentAdapter, private val view: WebView) : PrintDocumentAdapter() {
    override fun onStart() = delegate.onStart()

    override fun onLayout(
        oldAttributes: PrintAttributes?,
        newAttributes: PrintAttributes,
        cancellationSignal: CancellationSignal?,
        callback: LayoutResultCallback,
        extras: Bundle?,
    ) = delegate.onLayout(oldAttributes, newAttributes, cancellationSignal, callback, extras)

    override fun onWrite(
        pages: Array<out PageRange>,
        destination: ParcelFileDescriptor,
        cancellationSignal: CancellationSignal?,
        callback: WriteResultCallback,
    ) = delegate.onWrite(pages, destination, cancellationSignal, callback)

    override fun onFinish() {
        delegate.onFinish()
        printHtmlCleanup(view)
    }
}
