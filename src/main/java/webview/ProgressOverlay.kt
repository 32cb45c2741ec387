package webview

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

/**
 * A layer kept above the web view at the layout's height. It draws nothing of its own and takes no
 * touches, so they reach the web view beneath.
 */
class ProgressOverlay private constructor(context: Context) : View(context) {

    companion object {
        fun create(parent: ViewGroup, context: Context): ProgressOverlay {
            val overlay = ProgressOverlay(context)
            // translationZ takes effect only from Lollipop, which is what Options.isSupported
            // checks.
            overlay.translationZ = 1.0f
            parent.addView(
                overlay,
                FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            )
            return overlay
        }
    }

    fun updateHeight(height: Int) {
        // Setting layoutParams again, rather than only its field, makes the view lay out anew.
        // This needs the overlay to have a parent first, as create gives it.
        layoutParams = layoutParams.apply { this.height = height }
    }
}
