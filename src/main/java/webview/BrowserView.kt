/*
 * A WebView subclass that reports main-frame page outcomes to a WebViewListener and shows
 * fullscreen custom views inside a shared container. The init block installs ChromeClient and an
 * anonymous WebViewClient. That client resets statusCode and failed at every page start and
 * records main-frame HTTP statuses and errors. At page finish it reports the status, unless an
 * error was already reported for that load. While a custom view is showing, ChromeClient alone
 * adds it to the container and sets the container's visibility.
 */
package webview

import android.app.Activity
import android.graphics.Bitmap
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

class BrowserView(
    activity: Activity,
    rootLayout: ViewGroup,
    containerView: ViewGroup,
    val name: String,
    messageSender: MessageSender,
    listener: WebViewListener
) : WebView(activity) {

    object Options {
        // ProgressOverlay lifts itself above the web view with translationZ.
        fun isSupported(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
    }

    class ChromeClient(private val containerView: ViewGroup) : WebChromeClient() {
        private var customView: View? = null
        private var callback: CustomViewCallback? = null

        val isCustomViewShowing: Boolean get() = customView != null

        override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
            // Only one custom view at a time: a second request is answered at once with
            // onCustomViewHidden on its own callback, and the current view stays in place.
            if (customView != null) {
                callback?.onCustomViewHidden()
                return
            }
            customView = view
            this.callback = callback
            containerView.addView(view)
            containerView.visibility = View.VISIBLE
        }

        override fun onHideCustomView() {
            // With no custom view showing, the elvis return exits before the container is touched,
            // so a stray hide leaves its visibility unchanged.
            containerView.removeView(customView ?: return)
            containerView.visibility = View.INVISIBLE
            customView = null
            // The callback is told only after the view is removed and cleared, then dropped so
            // that it cannot be told twice.
            callback?.onCustomViewHidden()
            callback = null
        }
    }

    val _webChromeClient = ChromeClient(containerView)

    // The main frame's HTTP status, 200 unless an HTTP error came for it.
    private var statusCode = 200
    /**
     * Set by a main-frame error so that onPageFinished stays silent for that load; reset at every
     * page start.
     */
    private var failed = false

    init {
        webChromeClient = _webChromeClient
        webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                statusCode = 200
                failed = false
                listener.onPageStarted(view, url)
            }

            override fun onReceivedHttpError(
                view: WebView?, request: WebResourceRequest?, response: WebResourceResponse?
            ) {
                // Subresource HTTP errors are ignored; a main-frame 404 makes the later finish
                // report 404 instead of 200.
                if (request?.isForMainFrame == true && response != null) statusCode = response.statusCode
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                // A null request also counts as not main frame; a missing error is reported with
                // code 0 and a null message.
                if (request?.isForMainFrame != true) return
                failed = true
                listener.onPageError(
                    view, request.url?.toString(), error?.errorCode ?: 0, error?.description?.toString()
                )
            }

            // A load that failed has already been reported as an error.
            override fun onPageFinished(view: WebView?, url: String?) {
                if (!failed) listener.onPageFinished(view, url, statusCode)
            }
        }
    }
}
