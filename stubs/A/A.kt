// Stand-in for Flutter's key-event response handler.
package A

fun interface i_2 {
    fun c(handled: Boolean)
}
