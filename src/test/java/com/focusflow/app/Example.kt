/*
 * Sends five method calls one after another on MainActivity's channel, encoded with
 * StandardMethodCodec, and prints each decoded answer. A null reply, which the channel gives for
 * notImplemented, prints as not implemented. startFocusMode asks for 1500 seconds, that is 25
 * minutes, and blocks one custom app.
 */
package com.focusflow.app

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.StandardMethodCodec.Companion.INSTANCE as codec
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Not a test: starts the app under Robolectric and plays the Flutter UI's part on its messenger. */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val calls = listOf(
            "getInstalledApps" to null,
            "startFocusMode" to mapOf("timeLeft" to 1500, "blockApps" to true, "customBlockedApps" to listOf("com.example.game")),
            "getBlockedApps" to null,
            "stopFocusMode" to null,
            "openSesame" to null,
        )
        for ((method, arguments) in calls) {
            activity.messenger.send(MainActivity.CHANNEL, codec.encodeMessage(MethodCall(method, arguments))) { reply ->
                println(method + " -> " + if (reply == null) "not implemented" else codec.decodeMessage(reply))
            }
        }
    }
}
