/*
 * Lets a layout ask whether a touch should pass through beneath it.
 */
package webview

import android.view.MotionEvent

interface TouchFilter {
    fun shouldPassThrough(event: MotionEvent?): Boolean
    fun hitsTransparentPixel(event: MotionEvent?): Boolean
}
