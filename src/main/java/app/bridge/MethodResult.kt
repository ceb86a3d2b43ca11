package app.bridge

/** Result of a method call from the UI; I0.n_2 is its other name. */
interface MethodResult {
    fun success(result: Any?)

    fun notImplemented()
}
