/*
 * Schedules notifications as exact wake-up alarms and shows them when the alarm broadcast arrives.
 * scheduleNotificationAlarm adds the notification to the shared
 * BackgroundService.scheduledNotifications list and to pendingTokens, then sets an alarm whose
 * broadcast carries the notification's cancellation token. onReceive matches that token, shows the
 * first match and removes the matches from the list. cancelScheduledAlarm finds the same
 * PendingIntent by token, cancels it and clears the token from both collections. intentFilter()
 * builds the filter that these broadcasts match.
 */
package com.prirolin.workoutapp

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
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
        // The partial wake lock keeps the CPU running while the list is filtered and the
        // notification is shown.
        val wakeLock: PowerManager.WakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
            AlarmReceiver::class.java.canonicalName)
        wakeLock.acquire()

        // Only alarms of this receiver's own type are handled here
        if (intent.extras?.containsKey("ALARMTYPE") == true && intent.extras?.get("ALARMTYPE").toString().toInt() == this.alarmType) {
            // A missing or null token falls back to the empty string.
            val cancellationToken = if (intent.extras?.containsKey("CANCELLATIONTOKEN") == true && intent.extras?.getString("CANCELLATIONTOKEN") != null) intent.extras?.getString("CANCELLATIONTOKEN").toString() else ""

            // Set once a notification has been shown, so later matches in the same pass are only
            // dropped.
            var notificationSend = false

            // The filtered list replaces the scheduled notifications. Every notification with this token
            // is removed, even though just one is scheduled.
            BackgroundService.scheduledNotifications = BackgroundService.scheduledNotifications.filter {x ->
                if (x.CancellationToken == cancellationToken){
                    // Matching notifications are dropped; only the first one is passed on
                    if (!notificationSend)
                        NotificationScheduler.showNotification(context, x)
                    notificationSend = true
                    false
                }
                else true
            } as ArrayList<Notification>
            // The alarm for this token has fired, so it is no longer pending.
            pendingTokens.remove(cancellationToken)
        }
        wakeLock.release()
    }

    fun notificationShow(context: Context, notification: Notification) {
        NotificationScheduler.showNotification(context, notification)
    }

    // Sets an exact alarm DeferredSeconds from now; onReceive shows the notification then.
    fun scheduleNotificationAlarm(context: Context, notification: Notification) {
        // The notification is stored before the alarm is set, so onReceive can find it by its
        // token.
        BackgroundService.scheduledNotifications.add(notification)
        pendingTokens[notification.CancellationToken] = Unit
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // For example, with DeferredSeconds 30 the trigger falls 30,000 ms after the current
        // wall-clock time, and RTC_WAKEUP wakes the device to deliver it.
        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
            System.currentTimeMillis() + notification.DeferredSeconds * 1000L,
            alarmIntent(context, notification.CancellationToken, PendingIntent.FLAG_UPDATE_CURRENT)!!)
    }

    fun cancelScheduledAlarm(context: Context, notificationCancel: NotificationCancel) {
        val token = notificationCancel.CancellationToken
        // FLAG_NO_CREATE returns null when no PendingIntent exists for this token, and then no
        // alarm is cancelled, but the list and pendingTokens are still cleared.
        alarmIntent(context, token, PendingIntent.FLAG_NO_CREATE)?.let {
            (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(it)
            it.cancel()
        }
        BackgroundService.scheduledNotifications =
            BackgroundService.scheduledNotifications.filter { it.CancellationToken != token } as ArrayList<Notification>
        pendingTokens.remove(token)
    }

    // The token is the intent's data, as intents that differ only in extras share one PendingIntent.
    private fun alarmIntent(context: Context, token: String, flags: Int): PendingIntent? =
        PendingIntent.getBroadcast(context, 0,
            Intent(ACTION, Uri.fromParts(SCHEME, token, null))
                .setPackage(context.packageName)
                .putExtra("ALARMTYPE", alarmType)
                .putExtra("CANCELLATIONTOKEN", token),
            flags or PendingIntent.FLAG_IMMUTABLE)

    /**
     * Alarm intents and intentFilter() both use ACTION and SCHEME, so each alarm's broadcast
     * matches the filter.
     */
    companion object {
        private const val ACTION = "com.prirolin.workoutapp.NOTIFICATION_ALARM"
        private const val SCHEME = "alarm"

        // The broadcasts of the alarms this receiver sets
        fun intentFilter() = IntentFilter(ACTION).apply { addDataScheme(SCHEME) }
    }
}
