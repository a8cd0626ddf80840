/*
 * Registers the shared AlarmReceiver in onCreate and removes it in onDestroy, so alarm broadcasts
 * reach it only while a service instance exists; onBind returns null, so the service can be
 * started but never bound.
 */
package com.prirolin.workoutapp

import android.app.Service
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.IBinder

import java.util.ArrayList

/**
 * Keeps the scheduled notifications, and while it runs lets the alarms it set reach the receiver
 * that shows them.
 */
class BackgroundService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        val filter = AlarmReceiver.intentFilter()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From Android 13 the not-exported flag is passed, so other apps can't send to the
            // receiver; older versions have no such flag.
            registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED)
        }
        else {
            registerReceiver(receiver, filter)
        }
    }

    override fun onDestroy() {
        unregisterReceiver(receiver)
        super.onDestroy()
    }

    companion object {
        // Notifications waiting for their alarm
        @JvmField var scheduledNotifications = ArrayList<Notification>()
        /**
         * One receiver for every service instance, so onDestroy unregisters the same object that
         * onCreate registered.
         */
        @JvmField val receiver = AlarmReceiver()
    }
}
