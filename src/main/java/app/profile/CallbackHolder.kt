package app.profile

import app.bridge.MethodResult
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/** Kind 6 passes each method call to target; kind 22 only holds the actor's place. */
class CallbackHolder @JvmOverloads constructor(@JvmField val kind: Int, private val target: SharedCallbacks? = null) : MethodChannel.MethodCallHandler {
    override fun onMethodCall(call: MethodCall, result: MethodResult) {
        (target as SharedCallbacks).onMethodCall(call, result)
    }
}
