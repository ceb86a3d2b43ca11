/*
 * Connects Flutter platform channels to the Android host in two roles. As a reply handler, it
 * reads the framework's JSON answer to a key event and passes the handled flag on. As a
 * method-call handler, it takes named calls from Dart and routes each one to MainActivity queries,
 * system settings screens, the installed-app list, or starting and stopping FocusModeService. Each
 * recognised method answers through result.success and returns at once. A null method name or an
 * unknown one falls through to notImplemented.
 */
package app.bridge

import android.content.Intent
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import com.focusflow.app.FocusModeService
import com.focusflow.app.MainActivity
import io.flutter.embedding.engine.systemchannels.KeyEventChannel
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONException
import org.json.JSONObject

/**
 * host depends on use: reply() expects a ChannelCallback wrapping an EventResponseHandler, while onMethodCall expects
 * a MainActivity.
 */
class ChannelCallback(@JvmField val host: Any?) : BasicMessageChannel.Reply, MethodChannel.MethodCallHandler {

    /**
     * A null reply, or a JSONObject whose "handled" value cannot be read as a boolean, leaves
     * handled false. The framework response is still delivered in both cases, so the key event is
     * never left waiting.
     */
    override fun reply(reply: Any?) {
        var handled = false
        if (reply != null) {
            try {
                handled = (reply as JSONObject).getBoolean("handled")
            } catch (e: JSONException) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: $e")
            }
        }
        ((host as ChannelCallback).host as KeyEventChannel.EventResponseHandler).onFrameworkResponse(handled)
    }

    /**
     * Every branch below replies once and returns early, and only the fall-through reaches
     * notImplemented. A new branch must also return, or the result would be answered twice.
     */
    override fun onMethodCall(call: MethodCall, result: MethodResult) {
        val method = call.method
        if (method != null) {
            val activity = host as MainActivity
            when (method) {
                "getCurrentForegroundApp" -> {
                    val foregroundApp = activity.getCurrentForegroundApp()
                    result.success(foregroundApp)
                    return
                }
                "hasUsagePermission" -> {
                    val granted = activity.hasUsagePermission()
                    result.success(granted)
                    return
                }
                "requestBatteryOptimization" -> {
                    // PowerManager.isIgnoringBatteryOptimizations exists from API 23. Below that
                    // nothing is launched, yet success(true) is still sent. Here true means the
                    // request step ran, not that the exemption was granted.
                    if (Build.VERSION.SDK_INT >= 23) {
                        val powerManager = activity.getSystemService("power") as PowerManager
                        // The system request dialog opens only when the app is not already exempt,
                        // so repeated calls on an exempt app do nothing visible.
                        if (!powerManager.isIgnoringBatteryOptimizations(activity.packageName)) {
                            val uri = Uri.parse("package:" + activity.packageName)
                            activity.startActivity(Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", uri))
                        }
                    }
                    result.success(true)
                    return
                }
                "requestOverlayPermission" -> {
                    // Unlike the battery branch, the overlay settings screen opens on API 23+
                    // whether or not the permission is already held.
                    if (Build.VERSION.SDK_INT >= 23) {
                        val uri = Uri.parse("package:" + activity.packageName)
                        activity.startActivity(Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", uri))
                    }
                    result.success(true)
                    return
                }
                "isBlockedAppInForeground" -> {
                    val foregroundApp = activity.getCurrentForegroundApp()
                    // A null foreground app counts as not blocked. Otherwise the check is an exact
                    // package-name match against the saved list.
                    val blocked = if (foregroundApp != null) activity.blockedApps.contains(foregroundApp) else false
                    result.success(blocked)
                    return
                }
                "stopFocusMode" -> {
                    activity.stopService(Intent(activity, FocusModeService::class.java))
                    result.success(true)
                    return
                }
                "requestUsagePermission" -> {
                    activity.startActivity(Intent("android.settings.USAGE_ACCESS_SETTINGS"))
                    result.success(true)
                    return
                }
                "isBatteryOptimizationExempted" -> {
                    // Below API 23 there is no per-app battery optimisation exemption to query, so
                    // the answer defaults to true.
                    var exempted = true
                    if (Build.VERSION.SDK_INT >= 23) {
                        val powerManager = activity.getSystemService("power") as PowerManager
                        exempted = powerManager.isIgnoringBatteryOptimizations(activity.packageName)
                    }
                    result.success(exempted)
                    return
                }
                "getBlockedApps" -> {
                    val blockedApps = activity.blockedApps
                    result.success(blockedApps)
                    return
                }
                "startFocusMode" -> {
                    // A missing timeLeft becomes 0 and a missing blockApps becomes false. An
                    // argument of another type fails the cast and throws.
                    val timeLeftArg = call.argument("timeLeft") as Int?
                    val timeLeft = timeLeftArg ?: 0
                    var blockApps = false
                    val blockAppsArg = call.argument("blockApps") as Boolean?
                    if (blockAppsArg != null) {
                        blockApps = blockAppsArg
                    }
                    @Suppress("UNCHECKED_CAST")
                    val customBlockedApps = call.argument("customBlockedApps") as List<String>? ?: emptyList()
                    val intent = Intent(activity, FocusModeService::class.java)
                    intent.putExtra("timeLeft", timeLeft)
                    intent.putExtra("blockApps", blockApps)
                    // The blockedApps extra is sent only when blocking is on. For example, saved
                    // [a, b] plus custom [b, c] gives [a, b, c], in first-seen order.
                    if (blockApps) {
                        // merge the saved and custom lists without duplicates
                        val allBlocked = (activity.blockedApps + customBlockedApps).distinct()
                        intent.putStringArrayListExtra("blockedApps", ArrayList(allBlocked))
                    }
                    // From API 26, startForegroundService is needed to start the service from this
                    // path, and the service must then call startForeground soon after. Older
                    // versions use a plain startService.
                    if (Build.VERSION.SDK_INT >= 26) {
                        activity.startForegroundService(intent)
                    } else {
                        activity.startService(intent)
                    }
                    result.success(true)
                    return
                }
                "moveToBackground" -> {
                    activity.moveTaskToBack(true)
                    result.success(true)
                    return
                }
                "getInstalledApps" -> {
                    val packageManager = activity.packageManager
                    val launcherIntent = Intent("android.intent.action.MAIN")
                        .addCategory("android.intent.category.LAUNCHER")
                    val activities: List<ResolveInfo> = packageManager.queryIntentActivities(launcherIntent, 0)
                    val seenPackages = HashSet<String>()
                    val installedApps = ArrayList<Map<String, String>>()
                    // one entry per launchable package, excluding this app
                    for (info in activities) {
                        val packageName = info.activityInfo.packageName
                        // seenPackages.add returns false for a package already seen. An app with
                        // several launcher activities therefore appears once, labelled by the
                        // first matching activity.
                        if (packageName != activity.packageName && seenPackages.add(packageName)) {
                            val appName = info.loadLabel(packageManager).toString()
                            installedApps.add(mapOf("packageName" to packageName, "appName" to appName))
                        }
                    }
                    // The sort compares labels as plain strings, which is case-sensitive, so
                    // "Zoom" sorts before "camera".
                    installedApps.sortBy { it["appName"] }
                    result.success(installedApps)
                    return
                }
                "hasOverlayPermission" -> {
                    // Only reports the current grant state; it opens no settings screen.
                    val canDraw = Settings.canDrawOverlays(activity)
                    result.success(canDraw)
                    return
                }
                else -> {
                }
            }
        }
        result.notImplemented()
    }
}
