/*
 * A single holder class whose four constructors fill the same four untyped fields with different
 * meanings. Each method casts those fields back to the types one constructor stored, so a method
 * only works on an instance built by the matching constructor. The messenger constructor backs
 * send and setHandler, which encode through the codec and route through a BinaryMessenger. The
 * data-store constructor backs drain and fetch, where a mutex and a completion deferred ensure the
 * load runs once. The scope constructor keeps an unlimited Channel and registers a completion
 * handler on the scope's Job.
 */
package app.bridge

import K.L
import K.N_2
import K.Q_2
import K.k0_2
import app.profile.ApkEntry
import app.profile.CallbackHolder
import app.profile.SharedCallbacks
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.IncomingReplyHandler
import io.flutter.plugin.common.MessageCodec
import java.io.Serializable
import java.nio.ByteBuffer
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex

class MessageChannel {
    @JvmField
    val channelRef: Any?

    @JvmField
    val name: Any?

    @JvmField
    var pending: Any?

    @JvmField
    val owner: Any?

    constructor(scope: CoroutineScope, callback: L, consumer: N_2) {
        // In this form name holds the scope and pending holds an unbounded Channel. The completion
        // handler is attached only when the scope's context carries a Job; a Job-less scope gets
        // none.
        this.name = scope
        this.channelRef = consumer
        pending = Channel<Any?>(Channel.UNLIMITED)
        owner = CallbackHolder(22)
        val job = scope.coroutineContext[Job]
        if (job != null) {
            val completionHandler = p1.b_2(2, callback, this)
            job.invokeOnCompletion(completionHandler)
        }
    }

    constructor(messenger: BinaryMessenger?, name: String?, codec: MessageCodec?, taskQueue: SharedCallbacks?) {
        this.channelRef = messenger
        this.name = name
        this.pending = codec
        this.owner = taskQueue
    }

    constructor(dataStore: Q_2, tasks: List<*>) {
        this.owner = dataStore
        name = Mutex()
        val completion = CompletableDeferred<Unit>(null)
        channelRef = completion
        // toList copies the tasks, so later changes to the caller's list do not affect fetch.
        pending = tasks.toList()
    }

    constructor(name: String?, values: Array<String>?, label: String?, owner: ChannelOwner?) {
        this.name = name
        this.pending = values
        this.channelRef = label
        this.owner = owner
    }

    suspend fun fetch() {
        val initTasks = pending as List<*>?
        val dataStore = owner as Q_2
        val data: K.d_2
        // A null or empty task list takes the direct Q_2.f path, and any other list goes through
        // the coordinator from dataStore.g. Either suspending result is then handed to
        // dataStore.m.q.
        if (initTasks == null || initTasks.isEmpty()) {
            data = suspendCoroutineUninterceptedOrReturn<Any?> { continuation ->
                Q_2.f(dataStore, false, continuation)
            } as K.d_2
        } else {
            val coordinator: k0_2 = dataStore.g()
            val block = K.m_2(dataStore, this, null)
            data = suspendCoroutineUninterceptedOrReturn<Any?> { continuation ->
                coordinator.b(block, continuation)
            } as K.d_2
        }
        dataStore.m.q(data)
    }

    suspend fun drain() {
        // Once the deferred is complete, this returns without taking the lock. If fetch throws,
        // complete is skipped and the finally still unlocks, so a later drain tries again.
        if ((channelRef as CompletableDeferred<*>).isCompleted) {
            return
        }
        val mutex = name as Mutex
        mutex.lock()
        // checked again under the mutex so fetch runs at most once
        try {
            if (!(channelRef as CompletableDeferred<*>).isCompleted) {
                fetch()
                (channelRef as CompletableDeferred<Unit>).complete(Unit)
            }
        } finally {
            mutex.unlock()
        }
    }

    fun send(message: Serializable?, callback: BasicMessageChannel.Reply?) {
        val encoded: ByteBuffer? = (pending as MessageCodec).encodeMessage(message)
        // Without a callback the messenger gets a null reply handler, so any reply from the other
        // side is dropped.
        val replyHandler = if (callback == null) null else IncomingReplyHandler(0, this, callback)
        (channelRef as BinaryMessenger).send(name as String?, encoded, replyHandler)
    }

    fun setHandler(handler: BasicMessageChannel.MessageHandler?) {
        val channelName = name as String?
        val messenger = channelRef as BinaryMessenger
        // The task-queue overload is used only when a queue was supplied. Passing a null handler
        // unregisters the channel in either overload.
        val taskQueue = owner as SharedCallbacks?
        if (taskQueue != null) {
            messenger.setMessageHandler(channelName, if (handler != null) ApkEntry(8, this, handler) else null, taskQueue)
        } else {
            messenger.setMessageHandler(channelName, if (handler != null) ApkEntry(8, this, handler) else null)
        }
    }
}
