// Stand-in for Flutter's platform-channel classes (binary messenger, replies, handlers, codecs and
// method channel). No Flutter engine can be had here; app.profile.EngineMessenger takes its place.
package io.flutter.plugin.common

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

/** Binary messenger: sends on a channel, and sets or clears a channel's handler. */
interface BinaryMessenger {
    /** Answer to a binary message; null when nobody answered. */
    fun interface BinaryReply {
        fun reply(reply: ByteBuffer?)
    }

    fun interface BinaryMessageHandler {
        fun onMessage(message: ByteBuffer?, reply: BinaryReply)
    }

    fun send(channel: String?, message: ByteBuffer?, callback: BinaryReply?)

    fun setMessageHandler(channel: String?, handler: BinaryMessageHandler?)

    fun setMessageHandler(channel: String?, handler: BinaryMessageHandler?, taskQueue: SharedCallbacks?)
}

/** Only its nested types are called; app.bridge.MessageChannel plays the channel itself. */
class BasicMessageChannel {
    /** Answer to a decoded message. */
    fun interface Reply {
        fun reply(reply: Any?)
    }

    /** Handler of decoded messages. */
    fun interface MessageHandler {
        fun onMessage(message: Any?, reply: Reply)
    }
}

interface MessageCodec {
    fun encodeMessage(message: Any?): ByteBuffer?

    fun decodeMessage(message: ByteBuffer?): Any?
}

private fun ByteBuffer.bytes(): ByteArray {
    val bytes = ByteArray(remaining())
    duplicate().get(bytes)
    return bytes
}

/** JSON values in UTF-8; objects decode to JSONObject. Null stays null. */
class JSONMessageCodec private constructor() : MessageCodec {
    override fun encodeMessage(message: Any?): ByteBuffer? {
        if (message == null) return null
        val wrapped = JSONObject.wrap(message)
        val text = if (wrapped is String) JSONObject.quote(wrapped) else wrapped.toString()
        return ByteBuffer.wrap(text.toByteArray())
    }

    override fun decodeMessage(message: ByteBuffer?): Any? =
        if (message == null) null else JSONTokener(String(message.bytes())).nextValue()

    companion object {
        @JvmField
        val INSTANCE = JSONMessageCodec()
    }
}

/** Java serialization of any value, null included; carries method calls and their results. */
class StandardMethodCodec private constructor() : MessageCodec {
    override fun encodeMessage(message: Any?): ByteBuffer? {
        val stream = ByteArrayOutputStream()
        ObjectOutputStream(stream).use { it.writeObject(message) }
        return ByteBuffer.wrap(stream.toByteArray())
    }

    override fun decodeMessage(message: ByteBuffer?): Any? =
        if (message == null) null else ObjectInputStream(ByteArrayInputStream(message.bytes())).use { it.readObject() }

    companion object {
        @JvmField
        val INSTANCE = StandardMethodCodec()
    }
}

class MethodCall(@JvmField val method: String?, private val arguments: Map<String, Any?>?) : Serializable {
    fun argument(key: String): Any? = arguments?.get(key)
}

/** Method channel: a success is encoded as the reply, notImplemented replies null. */
class MethodChannel(private val messenger: BinaryMessenger, private val name: String, private val codec: MessageCodec) {
    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: MethodResult)
    }

    fun setMethodCallHandler(handler: MethodCallHandler) {
        messenger.setMessageHandler(name, BinaryMessenger.BinaryMessageHandler { message, reply ->
            handler.onMethodCall(codec.decodeMessage(message) as MethodCall, object : MethodResult {
                override fun success(result: Any?) = reply.reply(codec.encodeMessage(result))

                override fun notImplemented() = reply.reply(null)
            })
        })
    }
}

/** Binary reply that decodes with the channel's codec and hands the value to callback. */
class IncomingReplyHandler(kind: Int, private val channel: MessageChannel, private val callback: BasicMessageChannel.Reply) : BinaryMessenger.BinaryReply {
    override fun reply(reply: ByteBuffer?) = callback.reply((channel.pending as MessageCodec).decodeMessage(reply))
}
