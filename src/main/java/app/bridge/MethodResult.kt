package app.bridge

/** Result of a method call from the UI. */
interface MethodResult {
    fun success(result: Any?)

    fun notImplemented()
}
