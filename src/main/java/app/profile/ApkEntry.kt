package app.profile

import app.bridge.MessageChannel
import java.nio.ByteBuffer
import java.util.zip.ZipEntry
import java.util.zip.ZipFile

/**
 * Kind 8 is a channel's binary handler: it decodes with the channel's codec, calls the handler and
 * encodes its answer back. Kind 20 holds a library's zipFile and zipEntry.
 */
class ApkEntry : I0.BinaryMessageHandler {
    @JvmField
    val kind: Int

    private val channel: MessageChannel?

    private val handler: I0.b_2?

    @JvmField
    var zipFile: ZipFile? = null

    @JvmField
    var zipEntry: ZipEntry? = null

    constructor(kind: Int, channel: MessageChannel, handler: I0.b_2) {
        this.kind = kind
        this.channel = channel
        this.handler = handler
    }

    constructor(kind: Int, flag: Boolean) {
        this.kind = kind
        channel = null
        handler = null
    }

    override fun onMessage(message: ByteBuffer?, reply: I0.BinaryReply) {
        val codec = (channel as MessageChannel).pending as I0.k_2
        (handler as I0.b_2).a(codec.a(message), I0.c_2 { answer -> reply.reply(codec.b(answer)) })
    }
}
