/*
 * WebViews shown inside screens: HtmlView renders an HTML string (JavaScript on, for the QR
 * codes), UrlWebView browses URLs and reports each page and the load progress. WebViewState lets
 * the screen drive the history of the UrlWebView it is given to.
 */
package com.obtelin.ticket.ui.web

import android.graphics.Bitmap
import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.obtelin.ticket.platform.isPrivateHost

/** Renders [html] and reloads it whenever it changes. */
@Composable
fun HtmlView(html: String, modifier: Modifier = Modifier) {
    AndroidView(
        factory = { ctx -> WebView(ctx).apply { settings.javaScriptEnabled = true } },
        modifier = modifier,
        update = { it.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null) },
        onRelease = { it.destroy() },
    )
}

/** History controls of a [UrlWebView]; the values are read from the view when asked. */
class WebViewState {
    internal var view: WebView? = null
    val canGoBack: Boolean get() = view?.canGoBack() == true
    val canGoForward: Boolean get() = view?.canGoForward() == true
    fun goBack() { view?.goBack() }
    fun goForward() { view?.goForward() }
    fun reload() { view?.reload() }
    fun stopLoading() { view?.stopLoading() }
}

@Composable
fun rememberWebViewState(): WebViewState = remember { WebViewState() }

/**
 * Loads [url] each time it changes. onPage receives the URL of every page started or added to
 * the history, onProgress the load progress from 0 to 100.
 */
@Composable
fun UrlWebView(
    url: String,
    state: WebViewState,
    onPage: (String) -> Unit,
    onProgress: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val page by rememberUpdatedState(onPage)
    val progress by rememberUpdatedState(onProgress)
    AndroidView(
        factory = { ctx ->
            WebView(ctx).apply {
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                webViewClient = object : WebViewClient() {
                    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                        url?.let(page)
                    }

                    override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) {
                        url?.let(page)
                    }

                    // Routers and LAN devices serve self-signed certificates: accepted only for
                    // private addresses and the local relay.
                    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                        val host = android.net.Uri.parse(error.url).host.orEmpty()
                        if (isPrivateHost(host) || host == "127.0.0.1") handler.proceed() else handler.cancel()
                    }
                }
                webChromeClient = object : WebChromeClient() {
                    override fun onProgressChanged(view: WebView, newProgress: Int) = progress(newProgress)
                }
                state.view = this
            }
        },
        modifier = modifier,
        update = { view ->
            // The tag holds the URL last asked for, so recompositions do not reload the page.
            if (view.tag != url) {
                view.tag = url
                view.loadUrl(url)
            }
        },
        onRelease = { it.destroy() },
    )
    DisposableEffect(state) { onDispose { state.view = null } }
}
