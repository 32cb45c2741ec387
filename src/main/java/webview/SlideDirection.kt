/*
 * Maps an integer to a direction by ordinal; anything out of range gives NONE.
 */
package webview

enum class SlideDirection {
    NONE, TOP, BOTTOM, LEFT, RIGHT;

    companion object {
        fun fromValue(value: Int): SlideDirection = entries.getOrNull(value) ?: NONE
    }
}
