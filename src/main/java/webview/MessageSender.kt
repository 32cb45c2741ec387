package webview

/** Implemented by the host: every outcome of a named web view is sent through it. */
interface MessageSender {
    /**
     * The tests show plain strings for starts and transitions, and EventPayload for finishes,
     * errors and snapshots.
     */
    fun send(name: String, event: WebEvent, payload: String)
    fun send(name: String, event: WebEvent, payload: EventPayload)
}
