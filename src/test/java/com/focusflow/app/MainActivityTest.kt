/*
 * Drives MainActivity through its method channel as the UI would and checks the answers. It also
 * checks the side effects Robolectric records: activities and services started or stopped, saved
 * preferences read back, usage events, permission states, and the focus service's countdown.
 */
package com.focusflow.app

import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.Looper
import android.os.PowerManager
import android.os.Process
import app.profile.SharedCallbacks
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.StandardMethodCodec.Companion.INSTANCE as codec
import java.nio.ByteBuffer
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val app = shadowOf(activity.application)

    /** Sends a method call as the UI does; a null reply means not implemented. */
    private fun send(channel: String, method: String, arguments: Map<String, Any?>? = null): ByteBuffer? {
        var reply: ByteBuffer? = null
        // The messenger hands the message to the handler within send, so a reply given during that
        // call is already stored when send returns.
        activity.messenger.send(channel, codec.encodeMessage(MethodCall(method, arguments))) { reply = it }
        return reply
    }

    /**
     * The !! turns a method that is not implemented into a test failure.
     */
    private fun call(method: String, arguments: Map<String, Any?>? = null) =
        codec.decodeMessage(send(MainActivity.CHANNEL, method, arguments)!!)

    /**
     * Counts down so each resumed event is one second later than the one before: the first at now
     * minus 100 s, then 99 s, so the latest call is always the newest event.
     */
    private var secondsAgo = 100L

    private fun resumed(packageName: String) =
        shadowOf(activity.getSystemService(UsageStatsManager::class.java))
            .addEvent(packageName, System.currentTimeMillis() - 1000 * secondsAgo--, UsageEvents.Event.ACTIVITY_RESUMED)

    private fun saveBlocked(vararg packages: String) {
        // Encodes with kind 7, which MainActivity.blockedApps decodes with kind 0; commit writes
        // at once, so the next call sees the list.
        activity.getSharedPreferences(MainActivity.PREFERENCES, Context.MODE_PRIVATE).edit()
            .putString(MainActivity.BLOCKED_APPS_KEY, SharedCallbacks(7).encodeList(packages.toList())).commit()
    }

    @Test
    fun startsWithItsChannels() {
        // An unknown method gets a null buffer. The deferred-component channel instead answers
        // with a buffer that decodes to null, which shows that a handler is registered there.
        assertNull(send(MainActivity.CHANNEL, "noSuchMethod"))
        val deferred = send("flutter/deferredcomponent", "installDeferredComponent")
        assertNull(codec.decodeMessage(deferred!!))
    }

    @Test
    fun foregroundAndBlockedApps() {
        // With no usage events and nothing saved, the answers are no foreground app, an empty list
        // and false.
        assertNull(call("getCurrentForegroundApp"))
        assertEquals(emptyList<String>(), call("getBlockedApps"))
        assertEquals(false, call("isBlockedAppInForeground"))
        saveBlocked("com.game")
        resumed("com.mail")
        assertEquals("com.mail", call("getCurrentForegroundApp"))
        // com.mail is in front, and it is not in the saved list.
        assertEquals(false, call("isBlockedAppInForeground"))
        resumed("com.game")
        assertEquals("com.game", call("getCurrentForegroundApp"))
        assertEquals(listOf("com.game"), call("getBlockedApps"))
        // The newer com.game event now wins, and com.game is in the saved list.
        assertEquals(true, call("isBlockedAppInForeground"))
    }

    @Test
    fun permissions() {
        val appOps = shadowOf(activity.getSystemService(AppOpsManager::class.java))
        // The mode is first ignored, then allowed, so the answer must follow the app-op mode.
        appOps.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), activity.packageName, AppOpsManager.MODE_IGNORED)
        assertEquals(false, call("hasUsagePermission"))
        appOps.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), activity.packageName, AppOpsManager.MODE_ALLOWED)
        assertEquals(true, call("hasUsagePermission"))
        assertEquals(true, call("requestUsagePermission"))
        assertEquals("android.settings.USAGE_ACCESS_SETTINGS", app.nextStartedActivity.action)

        assertEquals(false, call("hasOverlayPermission"))
        ShadowSettings.setCanDrawOverlays(true)
        assertEquals(true, call("hasOverlayPermission"))
        assertEquals(true, call("requestOverlayPermission"))
        val overlay = app.nextStartedActivity
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", overlay.action)
        // The overlay screen must be opened for this package through a package: URI.
        assertEquals("package:" + activity.packageName, overlay.dataString)

        assertEquals(false, call("isBatteryOptimizationExempted"))
        assertEquals(true, call("requestBatteryOptimization"))
        assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", app.nextStartedActivity.action)
        shadowOf(activity.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(activity.packageName, true)
        assertEquals(true, call("isBatteryOptimizationExempted"))
        assertEquals(true, call("requestBatteryOptimization"))
        // Once the app is exempt, the request still answers true but must open no screen.
        assertNull(app.nextStartedActivity)
    }

    @Test
    fun installedAppsSortedOncePerPackageWithoutOwn() {
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // com.zoom appears twice and the app's own package once. The result must list com.zoom
        // once, as Zoom, leave out the own package, and put Zoom before app.
        for ((packageName, label) in listOf("com.a" to "app", "com.zoom" to "Zoom", "com.zoom" to "Zoom 2", activity.packageName to "Own")) {
            val info = ResolveInfo()
            info.activityInfo = ActivityInfo()
            info.activityInfo.packageName = packageName
            info.nonLocalizedLabel = label
            shadowOf(activity.packageManager).addResolveInfoForIntent(launcher, info)
        }
        assertEquals(
            listOf(mapOf("packageName" to "com.zoom", "appName" to "Zoom"), mapOf("packageName" to "com.a", "appName" to "app")),
            call("getInstalledApps"),
        )
    }

    @Test
    fun focusModeCountsDownBlocksAndStops() {
        saveBlocked("com.game")
        assertEquals(true, call("startFocusMode", mapOf("timeLeft" to 60)))
        val plain = app.nextStartedService
        // Without blockApps the intent must carry false and no list, even though a list is saved.
        assertFalse(plain.getBooleanExtra("blockApps", true))
        assertFalse(plain.hasExtra("blockedApps"))

        call("startFocusMode", mapOf("timeLeft" to 3, "blockApps" to true, "customBlockedApps" to listOf("com.game", "com.chat")))
        val intent = app.nextStartedService
        assertEquals(listOf("com.game", "com.chat"), intent.getStringArrayListExtra("blockedApps"))
        val service = Robolectric.buildService(FocusModeService::class.java, intent).create().startCommand(0, 1).get()
        // 3 seconds shows as 3 / 60 = 0 minutes and 3 % 60 = 3 seconds, padded to 03.
        assertEquals("0:03 left", shadowOf(shadowOf(service).lastForegroundNotification).contentText)
        resumed("com.chat")
        // After one second timeLeft is 2 and com.chat is blocked, so the service must reopen
        // MainActivity with both default flags.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val back = app.nextStartedActivity
        assertEquals(MainActivity::class.java.name, back.component!!.className)
        assertEquals(MainActivity.DEFAULT_FLAG, back.flags and MainActivity.DEFAULT_FLAG)
        assertFalse(shadowOf(service).isStoppedBySelf)
        // Two more ticks bring timeLeft to 1 and then to 0, which stops the service.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(shadowOf(service).isStoppedBySelf)

        assertEquals(true, call("stopFocusMode"))
        assertEquals(FocusModeService::class.java.name, app.nextStoppedService.component!!.className)
        val stopped = Robolectric.buildService(FocusModeService::class.java, intent).create().startCommand(0, 1)
        // Destroying the service right after the start drops the pending tick, so five idle
        // seconds must not make it stop itself.
        stopped.destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertFalse(shadowOf(stopped.get()).isStoppedBySelf)
    }

    @Test
    fun movesToBackground() {
        assertEquals(true, call("moveToBackground"))
    }
}
