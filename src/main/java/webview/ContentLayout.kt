package webview

import android.content.Context
import android.view.MotionEvent
import android.widget.FrameLayout

class ContentLayout(context: Context, private val touchFilter: TouchFilter) : FrameLayout(context) {

    // A touch on a transparent pixel is not taken, so it reaches what lies beneath.
    override fun dispatchTouchEvent(event: MotionEvent?): Boolean {
        // Both checks must hold: pass-through is on and the touch lands on a transparent pixel.
        // Returning false leaves the touch to the views beneath.
        if (touchFilter.shouldPassThrough(event) && touchFilter.hitsTransparentPixel(event)) return false
        return super.dispatchTouchEvent(event)
    }
}
