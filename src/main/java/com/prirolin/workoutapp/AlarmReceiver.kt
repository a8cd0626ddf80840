package com.prirolin.workoutapp

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import scheduling.NotificationScheduler
import java.util.ArrayList
import java.util.LinkedHashMap

class AlarmReceiver : BroadcastReceiver() {
    @JvmField
    val alarmType = 101
    @JvmField
    val pendingTokens = LinkedHashMap<String, Unit>()

    override fun onReceive(context: Context, intent: Intent) {
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        val wakeLock: PowerManager.WakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
            AlarmReceiver::class.java.canonicalName)
        // The partial wake lock keeps the CPU running until the release at the end of onReceive.
        wakeLock.acquire()

        // Only alarms of this receiver's own type are handled here
        if (intent.extras?.containsKey("ALARMTYPE") == true && intent.extras?.get("ALARMTYPE").toString().toInt() == this.alarmType) {
            // A missing or null token becomes an empty string. It then matches notifications
            // stored with an empty token.
            val cancellationToken = if (intent.extras?.containsKey("CANCELLATIONTOKEN") == true && intent.extras?.getString("CANCELLATIONTOKEN") != null) intent.extras?.getString("CANCELLATIONTOKEN").toString() else ""

            var notificationSend = false

            // The filtered list replaces BackgroundService.i. Every notification with this token
            // is removed, even though just one is scheduled.
            BackgroundService.i = BackgroundService.i.filter {x ->
                if (x.cancellationToken == cancellationToken){
                    // Matching notifications are dropped; only the first one is passed on
                    if (!notificationSend)
                        NotificationScheduler.scheduleAlarmNotification(context, x)
                    notificationSend = true
                    false
                }
                else true
            } as ArrayList<Notification>
            pendingTokens.remove(cancellationToken)
        }
        wakeLock.release()
    }
}
