/*
 * Holds one event's identifier, result code text and data, compared by value.
 */
package webview

data class EventPayload(val identifier: String, val resultCode: String, val data: String)
