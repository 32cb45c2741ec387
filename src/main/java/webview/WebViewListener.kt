/*
 * Receives page start, page finish with its status code, and main-frame error callbacks from a web
 * view.
 */
package webview

import android.webkit.WebView

interface WebViewListener {
    fun onPageStarted(view: WebView?, url: String?)
    fun onPageFinished(view: WebView?, url: String?, code: Int)
    fun onPageError(view: WebView?, url: String?, code: Int, message: String?)
}
