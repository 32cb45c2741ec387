/*
 * Names the kinds of events reported to the host for a web view.
 */
package webview

enum class WebEvent {
    PageStarted,
    PageFinished,
    PageErrorReceived,
    CaptureSnapshotFinished,
    AnimateToFinished,
    ShowTransitionFinished,
    HideTransitionFinished
}
