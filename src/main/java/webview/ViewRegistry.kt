package webview

/** The controllers by name, through which the host reaches a web view. */
class ViewRegistry private constructor() {

    companion object {
        /**
         * One registry for the whole process, so names are shared across activities.
         */
        val instance = ViewRegistry()
    }

    private val controllers = HashMap<String, WebViewController>()

    fun register(controller: WebViewController, name: String) {
        // Registering a name that is already taken replaces the earlier controller without notice.
        controllers[name] = controller
    }

    fun unregister(name: String) {
        controllers.remove(name)
    }

    /**
     * Returns null for a name never registered or already unregistered.
     */
    fun get(name: String): WebViewController? = controllers[name]
}
