// Stand-in for Flutter's platform-channel classes (binary messenger, replies, handlers, codecs and
// method channel) under the short names the app's code calls them by. No Flutter engine can be had
// here; app.profile.EngineMessenger takes its place.
package I0

import app.bridge.MessageChannel
import app.bridge.MethodResult
import app.profile.SharedCallbacks
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable
import java.nio.ByteBuffer
import org.json.JSONObject
import org.json.JSONTokener

/** Answer to a binary message; null when nobody answered. */
fun interface BinaryReply {
    fun reply(reply: ByteBuffer?)
}

fun interface BinaryMessageHandler {
    fun onMessage(message: ByteBuffer?, reply: BinaryReply)
}

/** Binary messenger: sends on a channel, and sets or clears a channel's handler. */
interface f_2 {
    fun h(channel: String?, message: ByteBuffer?, reply: BinaryReply?)

    fun b(channel: String?, handler: BinaryMessageHandler?)

    fun f(channel: String?, handler: BinaryMessageHandler?, taskQueue: SharedCallbacks?)
}

/** Answer to a decoded message. */
fun interface c_2 {
    fun a(reply: Any?)
}

/** Handler of decoded messages. */
fun interface b_2 {
    fun a(message: Any?, reply: c_2)
}

/** Message codec: b encodes, a decodes. */
interface k_2 {
    fun b(message: Any?): ByteBuffer?

    fun a(message: ByteBuffer?): Any?
}

private fun ByteBuffer.bytes(): ByteArray {
    val bytes = ByteArray(remaining())
    duplicate().get(bytes)
    return bytes
}

/** JSON values in UTF-8; objects decode to JSONObject. Null stays null. */
class JsonMessageCodec : k_2 {
    override fun b(message: Any?): ByteBuffer? {
        if (message == null) return null
        val wrapped = JSONObject.wrap(message)
        val text = if (wrapped is String) JSONObject.quote(wrapped) else wrapped.toString()
        return ByteBuffer.wrap(text.toByteArray())
    }

    override fun a(message: ByteBuffer?): Any? =
        if (message == null) null else JSONTokener(String(message.bytes())).nextValue()
}

/** Java serialization of any value, null included; t_2.a carries method calls and their results. */
class t_2 : k_2 {
    override fun b(message: Any?): ByteBuffer? {
        val stream = ByteArrayOutputStream()
        ObjectOutputStream(stream).use { it.writeObject(message) }
        return ByteBuffer.wrap(stream.toByteArray())
    }

    override fun a(message: ByteBuffer?): Any? =
        if (message == null) null else ObjectInputStream(ByteArrayInputStream(message.bytes())).use { it.readObject() }

    companion object {
        @JvmField
        val a = t_2()
    }
}

/** Method call: a is the method's name, a(key) one of its arguments. */
class l_2(@JvmField val a: String?, private val arguments: Map<String, Any?>?) : Serializable {
    fun a(key: String): Any? = arguments?.get(key)
}

typealias n_2 = MethodResult

interface m_2 {
    fun onMethodCall(call: l_2, result: n_2)
}

/** Method channel: a success is encoded as the reply, notImplemented replies null. */
class o_2(private val messenger: f_2, private val name: String, private val codec: k_2) {
    fun b(handler: m_2) {
        messenger.b(name, BinaryMessageHandler { message, reply ->
            handler.onMethodCall(codec.a(message) as l_2, object : MethodResult {
                override fun success(result: Any?) = reply.reply(codec.b(result))

                override fun notImplemented() = reply.reply(null)
            })
        })
    }
}

/** Binary reply that decodes with the channel's codec and hands the value to callback. */
class a_2(kind: Int, private val channel: MessageChannel, private val callback: c_2) : BinaryReply {
    override fun reply(reply: ByteBuffer?) = callback.a((channel.pending as k_2).a(reply))
}
