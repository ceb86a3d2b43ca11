// Stand-in for the data store library's actor completion handler.
package p1

import app.bridge.MessageChannel
import kotlinx.coroutines.channels.Channel

/** Calls callback with the cause, closes the actor's queue and hands what is left to its consumer. */
class b_2(kind: Int, private val callback: K.L, private val actor: MessageChannel) : (Throwable?) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(cause: Throwable?) {
        callback.a(cause)
        val queue = actor.pending as Channel<Any?>
        queue.close(cause)
        while (true) {
            val message = queue.tryReceive().getOrNull() ?: break
            (actor.channelRef as K.N_2).a(message, cause)
        }
    }
}
