/*
 * Animates a view's layout width and height linearly between two sizes, setting both from the
 * interpolated time each frame and requesting layout. For example, at time 0.5 a width going from
 * 100 to 200 becomes 150.
 */
package webview

import android.view.View
import android.view.animation.Animation
import android.view.animation.Transformation

class SizeAnimation(
    private val view: View,
    private val fromWidth: Int, private val toWidth: Int,
    private val fromHeight: Int, private val toHeight: Int
) : Animation() {

    override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
        view.layoutParams.width = (fromWidth + (toWidth - fromWidth) * interpolatedTime).toInt()
        view.layoutParams.height = (fromHeight + (toHeight - fromHeight) * interpolatedTime).toInt()
        view.requestLayout()
    }

    override fun willChangeBounds(): Boolean = true
}
