/*
 * Sets up the UI's messenger and the app's method channel when the activity is created. It also
 * offers what the handlers need: the app last moved to the foreground, taken from usage events of
 * the past day, whether usage access is granted, and the blocked list kept in shared preferences.
 */
package com.focusflow.app

import android.app.Activity
import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Process
import app.bridge.ChannelCallback
import app.profile.EngineMessenger
import app.profile.SharedCallbacks
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardMethodCodec

/** Hosts the UI's channels: the app's method channel goes to ChannelCallback. */
class MainActivity : Activity() {
    lateinit var messenger: EngineMessenger

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        messenger = EngineMessenger()
        // The instance is not kept; only its construction with messenger matters here.
        SharedCallbacks(messenger)
        MethodChannel(messenger, CHANNEL, StandardMethodCodec.INSTANCE).setMethodCallHandler(ChannelCallback(this))
    }

    fun getCurrentForegroundApp(): String? = foregroundApp(this)

    fun hasUsagePermission(): Boolean {
        val appOps = getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        val mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), packageName)
        // Only MODE_ALLOWED counts, so a default or ignored mode reads as no permission.
        return mode == AppOpsManager.MODE_ALLOWED
    }

    /** The list the UI saved, as SharedCallbacks.encodeList writes it; empty when none is saved. */
    @Suppress("UNCHECKED_CAST")
    val blockedApps: List<String>
        get() {
            val saved = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(BLOCKED_APPS_KEY, null)
            return if (saved == null) emptyList() else SharedCallbacks(0).decodeList(saved) as List<String>
        }

    companion object {
        const val CHANNEL = "com.focusflow.app/focus_mode"
        const val PREFERENCES = "FlutterSharedPreferences"
        const val BLOCKED_APPS_KEY = "flutter.blockedApps"

        /** Flags of the intent that brings the app back to the front. */
        const val DEFAULT_FLAG = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT

        /** Package of the latest activity-resumed event of the last day, or null. */
        @JvmStatic
        fun foregroundApp(context: Context): String? {
            val usageStats = context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
            val now = System.currentTimeMillis()
            // The window reaches 24 * 60 * 60 * 1000 = 86,400,000 ms back from now.
            val events = usageStats.queryEvents(now - 24 * 60 * 60 * 1000L, now)
            // One Event object is refilled by each getNextEvent call, so only the package string
            // is kept from it.
            val event = UsageEvents.Event()
            var packageName: String? = null
            while (events.hasNextEvent()) {
                events.getNextEvent(event)
                // Each match overwrites the one before, so the result is the package of the final
                // matching event in the order queryEvents yields them; with no match it stays
                // null.
                if (event.eventType == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                    packageName = event.packageName
                }
            }
            return packageName
        }
    }
}
