// Stand-in for the data store library: a store whose data is a file's text, read directly or,
// after the init tasks have changed the file, under the coordinator's lock.
package K

import app.bridge.MessageChannel
import java.io.File
import kotlin.coroutines.Continuation

/** Called with the cause when the actor's scope completes. */
fun interface L {
    fun a(cause: Throwable?)
}

/** Takes each message still queued when the actor ends. */
fun interface N_2 {
    fun a(message: Any?, cause: Throwable?)
}

class d_2(@JvmField val value: String)

/** Where the store publishes the data it read last. */
class DataState {
    @JvmField
    var value: d_2? = null

    fun q(data: d_2) {
        value = data
    }
}

class k0_2 {
    fun b(block: m_2, continuation: Continuation<Any?>): Any? = synchronized(this) { block.run() }
}

/** Runs the channel's init tasks on the store, then reads it. */
class m_2(private val store: Q_2, private val channel: MessageChannel, continuation: Continuation<*>?) {
    @Suppress("UNCHECKED_CAST")
    fun run(): d_2 {
        for (task in channel.pending as List<*>) (task as (Q_2) -> Unit)(store)
        return store.read()
    }
}

class Q_2(@JvmField val file: File) {
    @JvmField
    val m = DataState()

    private val coordinator = k0_2()

    fun g(): k0_2 = coordinator

    fun read(): d_2 = d_2(file.readText())

    companion object {
        @JvmStatic
        fun f(store: Q_2, locked: Boolean, continuation: Continuation<Any?>): Any? = store.read()
    }
}
