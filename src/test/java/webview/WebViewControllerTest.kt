/*
 * Robolectric tests for WebViewController. Each test runs against a fresh activity and a
 * controller named "web" that is attached and sized 100 by 50 before the test starts. A
 * MessageSender stub records every event with its payload in sent, so assertions compare the exact
 * ordered list. Tests either call the web view client callbacks by hand or use the shadow's
 * page-load callbacks. They advance the main looper with idle so that posted work and animations
 * can finish.
 */
package webview

import android.app.Activity
import android.app.ProgressDialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

private const val URL = "https://example.com/"

@RunWith(RobolectricTestRunner::class)
class WebViewControllerTest {

    /**
     * Both overloads record alike; the payload stays a String or an EventPayload, so assertions
     * also tell which overload the controller used.
     */
    private val sent = mutableListOf<Pair<WebEvent, Any>>()
    private val sender = object : MessageSender {
        override fun send(name: String, event: WebEvent, payload: String) { sent += event to payload }
        override fun send(name: String, event: WebEvent, payload: EventPayload) { sent += event to payload }
    }
    private lateinit var activity: Activity
    private lateinit var controller: WebViewController
    /**
     * Getters, not fields, because controller is only assigned in setUp.
     */
    private val root get() = controller.rootLayout
    private val client get() = controller.webView.webViewClient

    @Before
    fun setUp() {
        // setup() takes the activity through create, start and resume, so views can be attached to
        // its content.
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        controller = WebViewController(activity, "web", sender)
        controller.attach()
        // A known 100 by 50 area is what the transparent-pixel edge checks further down depend on.
        controller.setSize(100, 50)
        idle()
    }

    /**
     * ViewRegistry is a process-wide singleton; without this, the controller from one test would
     * stay reachable by name in the next.
     */
    @After
    fun tearDown() = ViewRegistry.instance.unregister("web")

    /**
     * Runs main-looper tasks due within ms of simulated time; with 0, only tasks already due run.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Shows the layout without animation, lets the posted finish event arrive, then clears sent so
     * that a test sees only its own events.
     */
    private fun show() {
        controller.setVisibleAnimated(true, false, 0, 0f, "")
        idle(10)
        sent.clear()
    }

    /**
     * A single ACTION_DOWN at (x, y) with no meta state.
     */
    private fun touch(x: Float, y: Float): MotionEvent =
        MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, y, 0)

    /**
     * Calls onReceivedError directly with a stub request for URL; the error's code and description
     * end up in the PageErrorReceived payload.
     */
    private fun failLoad(mainFrame: Boolean) {
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(URL)
            override fun isForMainFrame() = mainFrame
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val error = object : WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = "host lookup"
        }
        client.onReceivedError(controller.webView, request, error)
    }

    // The jobs

    @Test
    fun attachAddsTheLayoutRegistersTheNameAndSharesOneContainer() {
        // containerView is static on the controller class. It starts hidden with a black
        // background and shares a parent with the root layout.
        val container = WebViewController.containerView!!
        assertEquals(View.INVISIBLE, container.visibility)
        assertEquals(Color.BLACK, (container.background as ColorDrawable).color)
        assertSame(container.parent, root.parent)
        assertSame(root, controller.webView.parent)
        // The overlay is expected as the layout's second child.
        assertTrue(root.getChildAt(1) is ProgressOverlay)
        assertSame(controller, ViewRegistry.instance.get("web"))
        // A second controller in the same activity must reuse the container, but one built for a
        // new activity must move it under that activity's content view.
        WebViewController(activity, "other", sender)
        assertSame(container, WebViewController.containerView)
        val recreated = Robolectric.buildActivity(Activity::class.java).setup().get()
        WebViewController(recreated, "other", sender)
        assertSame(recreated.findViewById(android.R.id.content), WebViewController.containerView!!.parent)
    }

    @Test
    fun aLoadReportsStartAndFinishWithTheStatusCode() {
        // Makes the shadow fire the page-start and page-finish callbacks for the next loadUrl, so
        // the whole chain from client to sender runs.
        shadowOf(controller.webView).performSuccessfulPageLoadClientCallbacks()
        controller.webView.loadUrl(URL)
        idle()
        // PageStarted carries the url as a plain String. PageFinished is an EventPayload with an
        // empty identifier, the status as text and the url as data.
        assertEquals(listOf(WebEvent.PageStarted to URL, WebEvent.PageFinished to EventPayload("", "200", URL)), sent)
    }

    @Test
    fun aLoadShowsTheProgressDialogUntilItFinishes() {
        controller.isProgressEnabled = true
        // The dialog appears only once the layout is visible, so show comes before the page start.
        show()
        client.onPageStarted(controller.webView, URL, null)
        val dialog = ShadowDialog.getLatestDialog() as ProgressDialog
        assertTrue(dialog.isShowing)
        // With no progressMessage set, the dialog text is expected to come from a string resource.
        assertEquals(activity.getString(seeksd.notess.seeksnotess.R.string.o3asdav), shadowOf(dialog).message)
        client.onPageFinished(controller.webView, URL)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun layoutCallsPlaceSizeFadeAndColourTheLayout() {
        controller.setPositionAndSize(5, 6, 120, 80)
        controller.setAlpha(0.5f)
        // One colour call must tint both the web view and the shared container; red 1, green 0,
        // blue 0 and alpha 1 give Color.RED.
        controller.setBackgroundColor(1f, 0f, 0f, 1f)
        assertEquals(listOf(5f, 6f, 0.5f), listOf(root.x, root.y, controller.alpha))
        assertEquals(listOf(120, 80), listOf(root.layoutParams.width, root.layoutParams.height))
        assertEquals(Color.RED, shadowOf(controller.webView).backgroundColor)
        assertEquals(Color.RED, (WebViewController.containerView!!.background as ColorDrawable).color)
    }

    @Test
    fun animatedShowAndHideReportWithTheIdentifier() {
        // Directions are passed as ordinals, as SlideDirection.fromValue reads them; idle(300)
        // lets the show finish before the hide is requested.
        assertTrue(controller.setVisibleAnimated(true, true, SlideDirection.LEFT.ordinal, 0.2f, "in"))
        assertEquals(View.VISIBLE, root.visibility)
        idle(300)
        assertTrue(controller.setVisibleAnimated(false, true, SlideDirection.BOTTOM.ordinal, 0.2f, "out"))
        idle(300)
        assertEquals(View.INVISIBLE, root.visibility)
        // Each finish event carries the identifier passed to its own call, as a plain String.
        assertEquals(listOf(WebEvent.ShowTransitionFinished to "in", WebEvent.HideTransitionFinished to "out"), sent)
    }

    @Test
    fun animateToPositionMovesResizesAndReports() {
        assertTrue(controller.animateToPosition(50, 60, 200, 100, 0.1f, 0f, "moved"))
        idle(200)
        assertEquals(listOf(WebEvent.AnimateToFinished to "moved"), sent)
        assertEquals(listOf(50f, 60f), listOf(root.x, root.y))
        // Measured width and height are checked, not just layout params, so the final layout pass
        // must have run.
        assertEquals(listOf(200, 100), listOf(root.width, root.height))
    }

    @Test
    fun captureSnapshotWritesAPngIntoTheCacheDir() {
        controller.captureSnapshot("shot.png")
        val path = File(activity.cacheDir, "shot.png").absolutePath
        // Result code "0" and the file's absolute path as data signal success.
        assertEquals(listOf(WebEvent.CaptureSnapshotFinished to EventPayload("", "0", path)), sent)
        // The first four bytes are compared against a fixed file signature.
        assertEquals(listOf<Byte>(-119, 80, 78, 71), File(path).readBytes().take(4))
    }

    @Test
    fun aTouchOnATransparentPixelPassesThroughWhenEnabled() {
        // Made clickable so that the plain dispatch consumes the touch; once pass-through is on,
        // the same touch on the transparent layout is refused.
        root.isClickable = true
        assertTrue(root.dispatchTouchEvent(touch(10f, 10f)))
        controller.passThroughEnabled = true
        assertFalse(root.dispatchTouchEvent(touch(10f, 10f)))
    }

    @Test
    fun aCustomViewFillsTheSharedContainerUntilHidden() {
        val container = WebViewController.containerView!!
        val video = View(activity)
        val chrome = controller.webView._webChromeClient
        // The chrome client is reached through the view's public field, and the callback does
        // nothing.
        chrome.onShowCustomView(video, WebChromeClient.CustomViewCallback {})
        assertTrue(chrome.isCustomViewShowing)
        assertSame(container, video.parent)
        assertEquals(View.VISIBLE, container.visibility)
        chrome.onHideCustomView()
        assertFalse(chrome.isCustomViewShowing)
        // Hiding detaches the view, so its parent is null again.
        assertNull(video.parent)
        assertEquals(View.INVISIBLE, container.visibility)
    }

    @Test
    fun destroyRemovesTheLayoutDestroysTheWebViewAndUnregisters() {
        controller.destroy()
        assertNull(root.parent)
        // Unregistering is part of destroy, so the lookup by name afterwards must return null.
        assertTrue(shadowOf(controller.webView).wasDestroyCalled())
        assertNull(ViewRegistry.instance.get("web"))
    }

    // The rules the jobs rest on

    @Test
    fun pageOutcomes() {
        val heard = mutableListOf<String>()
        val listener = object : WebViewListener {
            override fun onPageStarted(view: WebView?, url: String?) { heard += "started" }
            override fun onPageFinished(view: WebView?, url: String?, code: Int) { heard += "finished $code" }
            override fun onPageError(view: WebView?, url: String?, code: Int, message: String?) { heard += "error" }
        }
        // A controller given its own WebViewListener hears the page callbacks directly, with the
        // status passed as an Int.
        val other = WebViewController(activity, "other", sender, listener)
        shadowOf(other.webView).performSuccessfulPageLoadClientCallbacks()
        other.webView.loadUrl(URL)
        idle()
        assertEquals(listOf("started", "finished 200"), heard)

        // A subframe's error is not the page's; the main frame's ends the load without a finish.
        client.onPageStarted(controller.webView, URL, null)
        failLoad(mainFrame = false)
        failLoad(mainFrame = true)
        client.onPageFinished(controller.webView, URL)
        // The error payload has an empty identifier, the error code as text and the description as
        // data.
        assertEquals(
            listOf(WebEvent.PageStarted to URL, WebEvent.PageErrorReceived to EventPayload("", "-2", "host lookup")),
            sent
        )
    }

    @Test
    fun progressDialogWaitsForTheLayoutToShow() {
        controller.isProgressEnabled = true
        controller.progressMessage = "Wait"
        // A load that starts while the layout is hidden shows no dialog yet. It appears on show
        // with the custom message, and a hide without animation dismisses it at once.
        client.onPageStarted(controller.webView, URL, null)
        assertNull(ShadowDialog.getLatestDialog())
        show()
        val dialog = ShadowDialog.getLatestDialog() as ProgressDialog
        assertTrue(dialog.isShowing)
        assertEquals("Wait", shadowOf(dialog).message)
        controller.setVisibleAnimated(false, false, 0, 0f, "")
        assertFalse(dialog.isShowing)
    }

    @Test
    fun sizeAndAlphaAreClamped() {
        // A negative width clamps to 0, and the overlay's height follows the layout's.
        controller.setSize(-5, 40)
        assertEquals(0, root.layoutParams.width)
        assertEquals(40, root.getChildAt(1).layoutParams.height)
        // Alpha is clamped to the range 0 to 1 at both ends.
        controller.setAlpha(2f)
        assertEquals(1f, controller.alpha)
        controller.setAlpha(-1f)
        assertEquals(0f, controller.alpha)
    }

    @Test
    fun visibilityChanges() {
        // Hiding an already hidden layout returns false and sends nothing.
        assertFalse(controller.setVisibleAnimated(false, true, 0, 0.2f, "no-op"))
        // Without a duration the event still comes, but only after the call returns.
        assertTrue(controller.setVisibleAnimated(true, true, 0, 0f, "in"))
        assertTrue(sent.isEmpty())
        idle(10)
        assertEquals(listOf(WebEvent.ShowTransitionFinished to "in"), sent)
        // A hide keeps the layout visible until its animation ends, and refuses a show meanwhile.
        assertTrue(controller.setVisibleAnimated(false, true, 0, 0.2f, "out"))
        assertEquals(View.VISIBLE, root.visibility)
        assertFalse(controller.setVisibleAnimated(true, true, 0, 0.2f, "busy"))
        // 300 ms outlasts the 0.2 hide, so by now the layout has turned invisible.
        idle(300)
        assertEquals(View.INVISIBLE, root.visibility)
        // With a custom view on screen only the container is toggled.
        controller.webView._webChromeClient.onShowCustomView(View(activity), WebChromeClient.CustomViewCallback {})
        assertTrue(controller.setVisibleAnimated(false, false, 0, 0f, "video"))
        assertEquals(View.INVISIBLE, WebViewController.containerView!!.visibility)
        // sent still holds only the "in" and "out" events, since no looper time has passed after
        // the "video" hide.
        assertEquals(2, sent.size)
    }

    @Test
    fun onlyOneMoveAtATime() {
        assertTrue(controller.animateToPosition(50, 60, 200, 100, 0.1f, 0f, "first"))
        // While a move runs, both a second move and an animated show are refused.
        assertFalse(controller.animateToPosition(0, 0, 10, 10, 0.1f, 0f, "second"))
        assertFalse(controller.setVisibleAnimated(true, true, 0, 0.1f, "show"))
        idle(200)
        // Once idle(200) lets the first move finish, a new move is accepted.
        assertTrue(controller.animateToPosition(0, 0, 10, 10, 0.1f, 0f, "third"))
    }

    @Test
    fun snapshotNames() {
        // A name that climbs out of the cache dir with .. is refused with code "-1000" and empty
        // data.
        controller.captureSnapshot("../outside.png")
        controller.captureSnapshot(null)
        assertEquals(WebEvent.CaptureSnapshotFinished to EventPayload("", "-1000", ""), sent[0])
        val random = File((sent[1].second as EventPayload).data)
        // A null name gets a generated .png file inside the cache dir; paths are compared in
        // canonical form so that differing forms of the same directory still match.
        assertEquals(activity.cacheDir.canonicalFile, random.parentFile!!.canonicalFile)
        assertTrue(random.name.endsWith(".png") && random.isFile)
    }

    @Test
    fun transparentPixelsAndTouchListener() {
        // With pass-through off, no pixel counts as transparent.
        assertFalse(controller.hitsTransparentPixel(touch(10f, 10f)))
        controller.passThroughEnabled = true
        assertTrue(controller.hitsTransparentPixel(touch(10f, 10f)))
        // Points at x 0 or y 0, and at x 100 or y 50 of the 100 by 50 layout, all miss, so only
        // points strictly inside can pass through.
        for ((x, y) in listOf(0f to 10f, 10f to 0f, 100f to 10f, 10f to 50f)) {
            assertFalse(controller.hitsTransparentPixel(touch(x, y)))
        }
        // Even an alpha of 1 out of 255 makes the pixel count as not transparent.
        root.setBackgroundColor(Color.argb(1, 0, 0, 0))
        assertFalse(controller.hitsTransparentPixel(touch(10f, 10f)))
        // With dismissOnTouch off the web view's touch listener consumes every touch.
        val listener = shadowOf(controller.webView).onTouchListener
        // Before dismissOnTouch is changed, the listener returns false and leaves the touch to the
        // web view.
        assertFalse(listener.onTouch(controller.webView, touch(1f, 1f)))
        controller.dismissOnTouch = false
        assertTrue(listener.onTouch(controller.webView, touch(1f, 1f)))
    }

    @Test
    fun unknownSlideDirectionIsNone() {
        // Values index the entries by ordinal, so 4 is RIGHT, while 5 and -1 fall outside and
        // become NONE.
        assertEquals(SlideDirection.RIGHT, SlideDirection.fromValue(4))
        assertEquals(SlideDirection.NONE, SlideDirection.fromValue(5))
        assertEquals(SlideDirection.NONE, SlideDirection.fromValue(-1))
    }
}
