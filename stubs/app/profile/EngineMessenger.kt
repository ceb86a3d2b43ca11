// Stand-in for the Flutter engine's binary messenger: an in-process table of channel handlers. A
// message goes to its channel's handler, whose answer comes back to the sender; no handler, null.
package app.profile

import I0.BinaryMessageHandler
import I0.BinaryReply
import java.nio.ByteBuffer

class EngineMessenger : I0.f_2 {
    private val handlers = HashMap<String?, BinaryMessageHandler>()

    override fun h(channel: String?, message: ByteBuffer?, reply: BinaryReply?) {
        val answer = reply ?: BinaryReply {}
        val handler = handlers[channel]
        if (handler == null) answer.reply(null) else handler.onMessage(message, answer)
    }

    override fun b(channel: String?, handler: BinaryMessageHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    override fun f(channel: String?, handler: BinaryMessageHandler?, taskQueue: SharedCallbacks?) = b(channel, handler)
}
