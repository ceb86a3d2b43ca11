/*
 * Runs a focus session as a foreground service. onStartCommand reads the length in seconds and the
 * blocking settings from the intent, shows the ongoing notification and schedules tick on the main
 * looper. Each tick lowers timeLeft and stops the service when it reaches 0. Otherwise it may
 * reopen MainActivity, refreshes the notification and posts itself again one second later.
 */
package com.focusflow.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper

/**
 * Counts timeLeft down once a second in the foreground and stops itself at 0. While blockApps is
 * set, a tick that finds a blocked app in the foreground brings MainActivity back.
 */
class FocusModeService : Service() {
    private val handler = Handler(Looper.getMainLooper())
    private var timeLeft = 0
    private var blockApps = false
    private var blockedApps: List<String> = emptyList()
    private val notificationManager get() = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

    /**
     * With timeLeft 3, the ticks after 1 and 2 seconds leave 2 and 1 and keep running. The tick
     * after 3 seconds reaches 0 and stops the service without notifying or reposting. A missing
     * timeLeft of 0 stops after the first second.
     */
    private val tick = object : Runnable {
        override fun run() {
            timeLeft--
            if (timeLeft <= 0) {
                stopSelf()
                return
            }
            if (blockApps && MainActivity.foregroundApp(this@FocusModeService) in blockedApps) {
                startActivity(Intent(this@FocusModeService, MainActivity::class.java).addFlags(MainActivity.DEFAULT_FLAG))
            }
            notificationManager.notify(NOTIFICATION_ID, notification())
            handler.postDelayed(this, 1000)
        }
    }

    override fun onCreate() {
        super.onCreate()
        if (Build.VERSION.SDK_INT >= 26) {
            val channel = NotificationChannel(CHANNEL_ID, "Focus mode", NotificationManager.IMPORTANCE_LOW)
            notificationManager.createNotificationChannel(channel)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        timeLeft = intent?.getIntExtra("timeLeft", 0) ?: 0
        blockApps = intent?.getBooleanExtra("blockApps", false) ?: false
        blockedApps = intent?.getStringArrayListExtra("blockedApps") ?: emptyList()
        startForeground(NOTIFICATION_ID, notification())
        // Dropping a pending tick first keeps a repeated start from running two countdowns, which
        // would together lower timeLeft twice a second.
        handler.removeCallbacks(tick)
        handler.postDelayed(tick, 1000)
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Without this, a tick that is already posted would keep running after the service is
        // gone.
        handler.removeCallbacks(tick)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    @Suppress("DEPRECATION")
    private fun notification(): Notification {
        val builder = if (Build.VERSION.SDK_INT >= 26) Notification.Builder(this, CHANNEL_ID) else Notification.Builder(this)
        return builder.setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle("Focus mode")
            .setContentText(String.format("%d:%02d left", timeLeft / 60, timeLeft % 60))
            .setOngoing(true)
            .build()
    }

    companion object {
        const val CHANNEL_ID = "focus_mode"
        const val NOTIFICATION_ID = 1
    }
}
