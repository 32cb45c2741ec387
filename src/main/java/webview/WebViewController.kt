/*
 * Places a web view inside its own layout on top of an activity and lets outside callers position,
 * size, fade, colour, animate, show, hide and snapshot it. Page start, finish and error callbacks
 * arrive through the WebViewListener methods, set a loading flag and show or hide a progress
 * dialog. Page events, animation ends, transition ends and snapshots are reported through
 * messageSender under the view's name. The controller also answers TouchFilter queries about
 * pass-through and transparent pixels. attach must run before setSize, and currentAnimation allows
 * one animation at a time.
 */
package webview

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Point
import android.os.Handler
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.TranslateAnimation
import android.view.inputmethod.InputMethodManager
import android.webkit.WebView
import android.widget.FrameLayout

import java.io.File
import java.io.FileOutputStream
import java.util.UUID

import kotlin.math.max

import seeksd.notess.seeksnotess.R

class WebViewController(
    private val activity: Activity,
    private val name: String,
    private val messageSender: MessageSender,
    webViewListener: WebViewListener? = null
) : WebViewListener, TouchFilter {

    /**
     * Holds the single container view shared by all controllers; init replaces it whenever it
     * belongs to a different activity.
     */
    companion object SharedContainer {
        var containerView: ViewGroup? = null
    }

    /**
     * Non-null while a move or show/hide animation runs; animateToPosition and setVisibleAnimated
     * return false until the animation's end listener clears it.
     */
    var currentAnimation: AnimationSet? = null
    /**
     * When true, shouldPassThrough answers true and hitsTransparentPixel samples pixels; when
     * false, both answer false.
     */
    var passThroughEnabled: Boolean = false

    val rootLayout = ContentLayout(activity, this)
    val webView: BrowserView
    var isProgressEnabled: Boolean = false
    var dismissOnTouch = true
    var progressMessage: String? = null
    private var progressDialog: ProgressDialog? = null
    private var progressOverlay: ProgressOverlay? = null
    /**
     * Set by onPageStarted and cleared on finish or error, so that a later show can bring the
     * progress dialog back for a page still loading.
     */
    private var loading: Boolean = false

    init {
        rootLayout.x = 0.0f
        rootLayout.y = 0.0f
        rootLayout.visibility = View.INVISIBLE
        rootLayout.id = View.generateViewId()
        // The container is shared by every controller through the companion object. It is created
        // and added to an activity by the first controller built on it, so a recreated activity gets
        // its own. It stays invisible with a black background.
        if (containerView?.context !== activity) {
            containerView = FrameLayout(activity).apply {
                visibility = View.INVISIBLE
                setBackgroundColor(Color.BLACK)
                val layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                activity.addContentView(this, layoutParams)
            }
        }
        // With no listener given, the controller itself receives page events, which drive loading
        // and the progress dialog.
        val listener = webViewListener ?: this
        webView = BrowserView(
            activity, rootLayout, containerView!!,
            name, messageSender, listener
        )
        // Returning true consumes the touch, so the web view's own handling is skipped only while
        // dismissOnTouch is false.
        webView.setOnTouchListener { view, event ->
            !this.dismissOnTouch
        }
    }

    val alpha: Float get() = this.rootLayout.alpha

    /**
     * Negative sizes clamp to 0. The cast needs the FrameLayout.LayoutParams that attach installs,
     * so calling this before attach fails.
     */
    fun setSize(width: Int, height: Int) {
        val clampedWidth = max(0, width)
        val clampedHeight = max(0, height)
        val layoutParams = rootLayout.layoutParams as FrameLayout.LayoutParams
        layoutParams.width = clampedWidth
        layoutParams.height = clampedHeight
        // TOP|LEFT gravity keeps the x and y set by setPosition measured from the parent's
        // top-left corner.
        layoutParams.gravity = Gravity.TOP or Gravity.LEFT
        rootLayout.layoutParams = layoutParams
        // The overlay exists only when attach created it, so it is resized only where
        // BrowserView.Options is supported.
        progressOverlay?.updateHeight(clampedHeight)
    }

    fun setPosition(x: Int, y: Int) {
        rootLayout.x = x.toFloat()
        rootLayout.y = y.toFloat()
    }

    fun setPositionAndSize(x: Int, y: Int, width: Int, height: Int) {
        this.setPosition(x, y)
        this.setSize(width, height)
    }

    fun setAlpha(value: Float) {
        this.rootLayout.alpha = value.coerceIn(0.0f, 1.0f)
    }

    /**
     * Components are expected in 0..1 and scaled by 255 with truncation, e.g. red 0.5 gives 127.
     * The web view and the shared container get the same colour.
     */
    fun setBackgroundColor(red: Float, green: Float, blue: Float, alpha: Float) {
        this.webView.setBackgroundColor(
            Color.argb(
                (255 * alpha).toInt(),
                (255 * red).toInt(),
                (255 * green).toInt(),
                (255 * blue).toInt()
            )
        )
        containerView?.setBackgroundColor(
            Color.argb(
                (255 * alpha).toInt(),
                (255 * red).toInt(),
                (255 * green).toInt(),
                (255 * blue).toInt()
            )
        )
    }

    override fun onPageStarted(view: WebView?, url: String?) {
        loading = true
        this.showProgressDialog()
        messageSender.send(
            this.webView.name, WebEvent.PageStarted, url ?: ""
        )
    }

    override fun onPageFinished(view: WebView?, url: String?, code: Int) {
        loading = false
        this.hideProgressDialog()
        messageSender.send(
            this.webView.name, WebEvent.PageFinished,
            EventPayload("", code.toString(), url ?: "")
        )
    }

    override fun onPageError(view: WebView?, url: String?, code: Int, message: String?) {
        loading = false
        this.hideProgressDialog()
        messageSender.send(
            this.webView.name, WebEvent.PageErrorReceived,
            EventPayload("", code.toString(), message ?: "")
        )
    }

    /**
     * A failed save, such as a filename leading outside the cache directory, reports code -1000
     * with an empty path; success reports code 0 with the file's absolute path.
     */
    fun captureSnapshot(filename: String?) {
        val bitmap = this.captureBitmap()
        val path = this.saveBitmap(bitmap, filename)
        if (path != null) this.sendSnapshot(path, 0)
        else this.sendSnapshot("", -1000)
    }

    fun animateToPosition(
        x: Int, y: Int,
        width: Int, height: Int,
        durationSeconds: Float, delaySeconds: Float, identifier: String
    ): Boolean {
        // Refuses to start while another animation holds currentAnimation.
        if (this.currentAnimation != null) return false
        val animSet = AnimationSet(false).apply {
            addAnimation(
                this@WebViewController.createMoveAnimation(
                    x, y, (durationSeconds * 1000).toLong(),
                    (delaySeconds * 1000).toLong()
                )
            )
            addAnimation(
                this@WebViewController.createSizeAnimation(
                    width, height,
                    (durationSeconds * 1000).toLong(),
                    (delaySeconds * 1000).toLong()
                )
            )
            setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationEnd(animation: Animation) {
                    this@WebViewController.currentAnimation = null
                    // Once the translation and resize finish, the real layout position and size
                    // are committed to the target values before the finish event is sent.
                    this@WebViewController.setPositionAndSize(x, y, width, height)
                    messageSender.send(
                        this@WebViewController.webView.name,
                        WebEvent.AnimateToFinished, identifier
                    )
                }

                override fun onAnimationRepeat(animation: Animation) {}
                override fun onAnimationStart(animation: Animation) {}
            })
        }
        this.currentAnimation = animSet
        this.rootLayout.startAnimation(animSet)
        return true
    }

    fun setVisibleAnimated(
        visible: Boolean, animated: Boolean,
        transitionType: Int, durationSeconds: Float, identifier: String
    ): Boolean {
        // Con una vista personalizada en pantalla, sólo cambiar la visibilidad del contenedor
        if (webView._webChromeClient.isCustomViewShowing) {
            // Returns true without touching rootLayout or currentAnimation, and no
            // transition-finished event is sent.
            containerView?.visibility =
                if (visible) View.VISIBLE else View.INVISIBLE
            return true
        }

        val isCurrentlyVisible = rootLayout.visibility == View.VISIBLE
        // Asking for the state the view is already in, or asking while an animation runs, returns
        // false and sends no event.
        if (isCurrentlyVisible && visible) return false
        if (!isCurrentlyVisible && !visible) return false
        if (currentAnimation != null) return false

        if (visible) {
            // Visibility is set before showProgressDialog, which shows the dialog only when
            // rootLayout is already visible.
            rootLayout.visibility = View.VISIBLE
            if (loading) this.showProgressDialog()
        } else {
            this.hideKeyboard()
            this.hideProgressDialog()
        }
        rootLayout.requestLayout()

        val transition = SlideDirection.fromValue(transitionType)
        // A fade needs animated; a slide needs a direction other than NONE. For example,
        // animated=false with LEFT and 0.5 s gives a 500 ms slide and no fade. Animated with NONE
        // gives a fade plus a zero-distance translation.
        val needsAnim = animated || transition != SlideDirection.NONE

        if (needsAnim && durationSeconds > 0.0f) {
            val animSet = AnimationSet(false).apply {
                val alphaAnim = createFadeAnimation(
                    visible, animated,
                    (durationSeconds * 1000).toLong()
                )
                if (alphaAnim != null) addAnimation(alphaAnim)
                addAnimation(
                    this@WebViewController.createSlideAnimation(
                        visible, transition,
                        (durationSeconds * 1000).toLong()
                    )
                )
            }
            this.currentAnimation = animSet
            animSet.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationEnd(animation: Animation) {
                    this@WebViewController.currentAnimation = null
                    this@WebViewController.notifyVisibilityChanged(visible, identifier)
                }

                override fun onAnimationRepeat(animation: Animation) {}
                override fun onAnimationStart(animation: Animation) {}
            })
            this.rootLayout.startAnimation(animSet)
        } else {
            // With no animation, the notification is posted to the current thread's looper one
            // millisecond later, so it arrives after this call returns. For a hide, that is also
            // when rootLayout becomes invisible.
            Handler().postDelayed({
                this.notifyVisibilityChanged(visible, identifier)
            }, 1)
        }
        return true
    }

    /**
     * The layout is detached and the keyboard hidden before the web view is destroyed, because
     * hideKeyboard reads the web view's window token. The progress dialog is dismissed so that its
     * window does not outlive the activity. The name is unregistered last.
     */
    fun destroy() {
        (this.rootLayout.parent as? ViewGroup)?.removeView(this.rootLayout)
        this.hideKeyboard()
        this.progressDialog?.dismiss()
        this.webView.destroy()
        ViewRegistry.instance.unregister(this.name)
    }

    fun attach() {
        val layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        this.activity.addContentView(rootLayout, layoutParams)
        this.rootLayout.addView(this.webView, layoutParams)
        ViewRegistry.instance.register(this, this.name)
        if (BrowserView.Options.isSupported()) {
            progressOverlay = ProgressOverlay.create(rootLayout, activity)
        }
    }

    /**
     * Pass-through is decided only by passThroughEnabled; the event itself is not examined.
     */
    override fun shouldPassThrough(event: MotionEvent?): Boolean {
        return passThroughEnabled
    }

    override fun hitsTransparentPixel(event: MotionEvent?): Boolean {
        if (!passThroughEnabled) return false
        if (event == null) return false
        // Renders the whole layout for every query. Points on the edge or outside the bitmap count
        // as not transparent, and only an alpha of exactly 0 counts as transparent.
        val bitmap = this.captureBitmap()
        if (event.y <= 0f || event.y >= bitmap.height ||
            event.x <= 0f || event.x >= bitmap.width
        ) return false
        val pixel = bitmap.getPixel(event.x.toInt(), event.y.toInt())
        return Color.alpha(pixel) == 0
    }

    // region Private Helpers

    private fun sendSnapshot(path: String, code: Int) {
        messageSender.send(
            this.name, WebEvent.CaptureSnapshotFinished,
            EventPayload("", code.toString(), path)
        )
    }

    /**
     * Bitmap.createBitmap rejects a zero width or height, so this needs a layout that has been
     * measured with a nonzero size.
     */
    private fun captureBitmap(): Bitmap {
        val bitmap = Bitmap.createBitmap(
            rootLayout.width, rootLayout.height,
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        rootLayout.draw(canvas)
        return bitmap
    }

    private fun saveBitmap(bitmap: Bitmap, filename: String?): String? {
        val cacheDir = activity.cacheDir
        // A null or empty filename becomes a random UUID name with a .png extension.
        val name = if (filename.isNullOrEmpty()) {
            "${UUID.randomUUID()}.png"
        } else {
            filename
        }
        return try {
            val file = File(cacheDir, name)
            val basePath = cacheDir.canonicalPath
            // The canonical path must lie inside the cache directory. For example, "../x.png"
            // resolves outside it and returns null before anything is written. A missing
            // subdirectory makes FileOutputStream throw, which the catch also turns into null.
            if (!file.canonicalPath.startsWith(basePath + File.separator)) {
                return null
            }
            FileOutputStream(file).use { fos ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
                fos.flush()
            }
            file.absolutePath
        } catch (e: Exception) {
            null
        }
    }

    private fun createMoveAnimation(
        x: Int, y: Int,
        duration: Long, startOffset: Long
    ): Animation {
        // TranslateAnimation takes offsets from the current position. For example, x=300 with
        // rootLayout.x=100 moves by 200.
        val anim = TranslateAnimation(
            0.0f, x - this.rootLayout.x,
            0.0f, y - this.rootLayout.y
        )
        anim.fillAfter = true
        anim.setDuration(duration)
        anim.startOffset = startOffset
        return anim
    }

    private fun createSizeAnimation(
        width: Int, height: Int,
        duration: Long, startOffset: Long
    ): Animation {
        // Resizes from the current measured width and height to the targets over the same duration
        // and delay as the move.
        val anim = SizeAnimation(
            rootLayout,
            rootLayout.width, width,
            rootLayout.height, height
        )
        anim.fillAfter = true
        anim.setDuration(duration)
        anim.startOffset = startOffset
        return anim
    }

    private fun createSlideAnimation(
        visible: Boolean, transition: SlideDirection, duration: Long
    ): Animation {
        // Uses the full display size, so the slide starts or ends a whole screen away from the
        // rest position. For example, BOTTOM on a 1080x1920 display shows by moving from y offset
        // 1920 to 0.
        val screenSize = realDisplaySize()
        var deltaX = 0
        var deltaY = 0
        when (transition) {
            SlideDirection.BOTTOM -> deltaY = screenSize.y
            SlideDirection.TOP -> deltaY = -screenSize.y
            SlideDirection.RIGHT -> deltaX = screenSize.x
            SlideDirection.LEFT -> deltaX = -screenSize.x
            SlideDirection.NONE -> {}
        }
        val restX = 0.0f
        val offscreenX = deltaX.toFloat()
        val restY = 0.0f
        val offscreenY = deltaY.toFloat()
        val anim = if (visible) {
            TranslateAnimation(offscreenX, restX, offscreenY, restY)
        } else {
            TranslateAnimation(restX, offscreenX, restY, offscreenY)
        }
        anim.fillAfter = true
        anim.setDuration(duration)
        return anim
    }

    private fun createFadeAnimation(
        visible: Boolean, animated: Boolean, duration: Long
    ): Animation? {
        if (!animated) return null
        // Fades between 0 and the current rootLayout alpha, so a value set by setAlpha is restored
        // on show. For example, alpha 0.8 fades in from 0 to 0.8.
        val fromAlpha = if (visible) 0.0f else this.rootLayout.alpha
        val toAlpha = if (visible) this.rootLayout.alpha else 0.0f
        val anim = AlphaAnimation(fromAlpha, toAlpha)
        anim.fillAfter = true
        anim.setDuration(duration)
        return anim
    }

    private fun notifyVisibilityChanged(visible: Boolean, identifier: String) {
        val event = if (visible) {
            WebEvent.ShowTransitionFinished
        } else {
            // A hide becomes invisible only here, after any animation has ended, so the slide or
            // fade stays on screen while it plays.
            rootLayout.visibility = View.INVISIBLE
            WebEvent.HideTransitionFinished
        }
        messageSender.send(this.webView.name, event, identifier)
    }

    /**
     * The dialog is created on first use even when progress is disabled. It is shown only when
     * isProgressEnabled is set and the layout is visible, using progressMessage or else the string
     * resource.
     */
    private fun showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = ProgressDialog(activity).apply {
                setCanceledOnTouchOutside(true)
            }
        }
        if (isProgressEnabled && rootLayout.visibility == View.VISIBLE) {
            progressDialog?.setMessage(
                progressMessage ?: activity.resources.getString(R.string.o3asdav)
            )
            progressDialog?.show()
        }
    }

    private fun hideProgressDialog() {
        if (progressDialog?.isShowing == true) {
            // hide keeps the dialog object for reuse by later page loads; only destroy dismisses
            // it.
            progressDialog?.hide()
        }
    }

    private fun hideKeyboard() {
        val inputMethodManager =
            activity.getSystemService(Context.INPUT_METHOD_SERVICE)
                    as? InputMethodManager
        // Uses the web view's window token, so it hides a keyboard opened for that view's window.
        inputMethodManager?.hideSoftInputFromWindow(
            this.webView.windowToken, 0
        )
    }

    private fun realDisplaySize(): Point {
        val display = activity.getWindow().windowManager.defaultDisplay
        val size = Point()
        display.getRealSize(size)
        return size
    }

    // endregion
}
