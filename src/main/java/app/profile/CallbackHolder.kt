package app.profile

/** Kind 6 passes each method call to target; kind 22 only holds the actor's place. */
class CallbackHolder @JvmOverloads constructor(@JvmField val kind: Int, private val target: SharedCallbacks? = null) : I0.m_2 {
    override fun onMethodCall(call: I0.l_2, result: I0.n_2) {
        (target as SharedCallbacks).onMethodCall(call, result)
    }
}
