// Stand-in for the notifications plugin's helper that starts a foreground service.
package com.dexterous.flutterlocalnotifications

import android.content.Context
import android.content.Intent

object b_2 {
    @JvmStatic
    fun z(context: Context, intent: Intent) {
        context.startForegroundService(intent)
    }
}
