package webview

import android.app.Activity
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The example: it does the engine's part. It builds an activity, creates a controller with a
 * MessageSender that prints each message, drives it, and reaches it again by name.
 * Run it with `mvn -q test -Dtest=ExampleHost`; the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {

    @Test
    fun run() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val sender = object : MessageSender {
            override fun send(name: String, event: WebEvent, payload: String) = println("$name $event $payload")
            override fun send(name: String, event: WebEvent, payload: EventPayload) = println("$name $event $payload")
        }
        // attach registers the controller under its name, so the example reaches it below by name
        // alone.
        WebViewController(activity, "example", sender).attach()

        val controller = ViewRegistry.instance.get("example")!!
        controller.setPositionAndSize(10, 20, 300, 200)
        // Robolectric loads no pages. This makes the next loadUrl run the start and finish
        // callbacks.
        shadowOf(controller.webView).performSuccessfulPageLoadClientCallbacks()
        controller.webView.loadUrl("https://example.com/")
        // A zero duration still sends its event only once the looper runs, which is why the looper
        // is idled next.
        controller.setVisibleAnimated(true, false, 0, 0.0f, "shown")
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10))
        controller.captureSnapshot("example.png")
        // destroy also unregisters "example" from the process-wide registry.
        controller.destroy()
    }
}
