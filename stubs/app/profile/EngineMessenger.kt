// Stand-in for the Flutter engine's binary messenger: an in-process table of channel handlers. A
// message goes to its channel's handler, whose answer comes back to the sender; no handler, null.
package app.profile

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.BinaryMessenger.BinaryMessageHandler
import io.flutter.plugin.common.BinaryMessenger.BinaryReply
import java.nio.ByteBuffer

class EngineMessenger : BinaryMessenger {
    private val handlers = HashMap<String?, BinaryMessageHandler>()

    override fun send(channel: String?, message: ByteBuffer?, callback: BinaryReply?) {
        val answer = callback ?: BinaryReply {}
        val handler = handlers[channel]
        if (handler == null) answer.reply(null) else handler.onMessage(message, answer)
    }

    override fun setMessageHandler(channel: String?, handler: BinaryMessageHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    override fun setMessageHandler(channel: String?, handler: BinaryMessageHandler?, taskQueue: SharedCallbacks?) = setMessageHandler(channel, handler)
}
