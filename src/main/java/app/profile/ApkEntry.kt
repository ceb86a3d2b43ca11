package app.profile

import app.bridge.MessageChannel
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec
import java.nio.ByteBuffer
import java.util.zip.ZipEntry
import java.util.zip.ZipFile

/**
 * Kind 8 is a channel's binary handler: it decodes with the channel's codec, calls the handler and
 * encodes its answer back. Kind 20 holds a library's zipFile and zipEntry.
 */
class ApkEntry : BinaryMessenger.BinaryMessageHandler {
    @JvmField
    val kind: Int

    private val channel: MessageChannel?

    private val handler: BasicMessageChannel.MessageHandler?

    @JvmField
    var zipFile: ZipFile? = null

    @JvmField
    var zipEntry: ZipEntry? = null

    constructor(kind: Int, channel: MessageChannel, handler: BasicMessageChannel.MessageHandler) {
        this.kind = kind
        this.channel = channel
        this.handler = handler
    }

    constructor(kind: Int, flag: Boolean) {
        this.kind = kind
        channel = null
        handler = null
    }

    override fun onMessage(message: ByteBuffer?, reply: BinaryMessenger.BinaryReply) {
        val codec = (channel as MessageChannel).pending as MessageCodec
        (handler as BasicMessageChannel.MessageHandler).onMessage(codec.decodeMessage(message), BasicMessageChannel.Reply { answer -> reply.reply(codec.encodeMessage(answer)) })
    }
}
