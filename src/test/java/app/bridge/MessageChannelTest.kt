/*
 * Checks four ways of building MessageChannel: as a codec channel over EngineMessenger, as the
 * sender of a key event whose JSON reply reaches a response handler, as the init runner of a K.Q_2
 * store, and as an actor whose queue outlives its cancelled scope.
 */
package app.bridge

import app.profile.EngineMessenger
import app.profile.SharedCallbacks
import io.flutter.embedding.engine.systemchannels.KeyEventChannel
import io.flutter.plugin.common.JSONMessageCodec
import io.flutter.plugin.common.StandardMethodCodec
import java.io.File
import java.io.FileNotFoundException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MessageChannelTest {
    private val messenger = EngineMessenger()

    @Test
    fun basicChannelRoundTrip() {
        // EngineMessenger ignores the task queue, so the pass with SharedCallbacks(0) must behave
        // just like the pass with null.
        for (taskQueue in listOf(null, SharedCallbacks(0))) {
            val channel = MessageChannel(messenger, "echo", StandardMethodCodec.INSTANCE, taskQueue)
            val received = ArrayList<Any?>()
            channel.setHandler { message, reply -> received.add(message); reply.reply("re:$message") }
            var answer: Any? = null
            channel.send("hi") { answer = it }
            assertEquals("re:hi", answer)
            // With no reply callback the message still reaches the handler; EngineMessenger
            // answers into a no-op reply.
            channel.send("quiet", null)
            assertEquals(listOf("hi", "quiet"), received)
            channel.setHandler(null)
            channel.send("gone") { answer = it }
            // Once the handler is cleared, the messenger replies null, and that null replaces the
            // earlier re:hi.
            assertNull(answer)
        }
    }

    @Test
    fun keyEventReply() {
        val codec = JSONMessageCodec.INSTANCE
        val ui = MessageChannel(messenger, "flutter/keyevent", codec, null)
        val keys = MessageChannel(messenger, "flutter/keyevent", codec, null)
        // A reply of {"handled": true} must give true; a null reply, or an object without handled,
        // must give false.
        for ((answer, handled) in listOf(JSONObject().put("handled", true) to true, null to false, JSONObject() to false)) {
            var type: Any? = null
            ui.setHandler { message, reply -> type = (message as JSONObject).get("type"); reply.reply(answer) }
            var result: Boolean? = null
            keys.send(hashMapOf("type" to "keydown"), ChannelCallback(ChannelCallback(KeyEventChannel.EventResponseHandler { result = it })))
            assertEquals("keydown", type)
            assertEquals(handled, result)
        }
    }

    @Test(timeout = 10000)
    fun dataStoreInitRunsOnceAndRetriesAfterFailure() = runBlocking {
        val file = File.createTempFile("store", ".txt")
        file.writeText("a")
        val direct = K.Q_2(file)
        MessageChannel(direct, emptyList<Any>()).drain()
        assertEquals("a", direct.m.value!!.value)

        var runs = 0
        val store = K.Q_2(file)
        val init = MessageChannel(store, listOf({ s: K.Q_2 -> runs++; s.file.appendText("b") }))
        init.drain()
        // The second drain must not run the task again: runs stays 1 and the file holds ab, not
        // abb.
        init.drain()
        assertEquals(1, runs)
        assertEquals("ab", store.m.value!!.value)

        val missing = K.Q_2(File(file.path + ".missing"))
        val retry = MessageChannel(missing, listOf({ _: K.Q_2 -> runs++ }))
        // The task runs, then reading the missing file throws; the catch creates the file so the
        // retry can succeed.
        try {
            retry.drain()
        } catch (e: FileNotFoundException) {
            missing.file.writeText("c")
        }
        assertNull(missing.m.value)
        // The failed drain published nothing and still counts as unfinished, so this drain runs
        // the task again, making runs 3, and reads c.
        retry.drain()
        assertEquals("c", missing.m.value!!.value)
        assertEquals(3, runs)
    }

    @Test
    fun actorHandsQueuedMessagesOnWhenCancelled() {
        val scope = CoroutineScope(Job())
        val causes = ArrayList<Throwable?>()
        val undelivered = ArrayList<Any?>()
        val actor = MessageChannel(scope, { causes.add(it) }, { message, _ -> undelivered.add(message) })
        @Suppress("UNCHECKED_CAST")
        val queue = actor.pending as Channel<Any?>
        queue.trySend("first")
        queue.trySend("second")
        // Cancelling the scope must report one CancellationException and hand both unread messages
        // on in the order they were sent; after that the queue refuses new ones.
        scope.cancel()
        assertTrue(causes.single() is CancellationException)
        assertEquals(listOf("first", "second"), undelivered)
        assertFalse(queue.trySend("late").isSuccess)
    }
}
