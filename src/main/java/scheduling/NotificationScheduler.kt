/*
 * Posts a page notification at once. It creates or updates the channel named by the notification
 * type, builds the notification with trimmed text and a tap action that opens MainActivity, and,
 * when a sound URL is given, prepares a MediaPlayer that starts once it is ready.
 */
package scheduling

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri

import app.download.IdSequence
import app.download.MediaPlayerStarter
import com.prirolin.workoutapp.MainActivity
import com.prirolin.workoutapp.Notification
import com.prirolin.workoutapp.R
import notification.NotificationBuilder

import kotlin.jvm.internal.Ref

object NotificationScheduler {

    // Posts the page's notification now, on a channel named by its NotificationType.
    fun showNotification(context: Context, notification: Notification) {
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The type string is both the channel id and its visible name, so all notifications of one
        // type share a channel.
        val channel = NotificationChannel(
            notification.NotificationType, notification.NotificationType, notification.Importance)
        if (notification.VibrationPattern != null) {
            channel.enableVibration(true)
            channel.vibrationPattern = notification.VibrationPattern
        }
        notificationManager.createNotificationChannel(channel)

        val builder = NotificationBuilder(context, notification.NotificationType)
        builder.contentTitle = NotificationBuilder.limitLength(notification.Title)
        builder.contentText = NotificationBuilder.limitLength(notification.Message)
        // Request code 0 and the same intent every time mean all these notifications open
        // MainActivity through one PendingIntent; newer Android requires the mutability flag.
        builder.contentIntent = PendingIntent.getActivity(
            context, 0, Intent(context, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE)
        builder.notification.icon = R.drawable.notification_icon
        // A new id from the shared counter each time, so a second notification appears beside the
        // first instead of replacing it.
        notificationManager.notify(IdSequence.counter.incrementAndGet(), builder.build())

        if (!notification.SoundUrl.isNullOrEmpty()) {
            val player = Ref.ObjectRef<MediaPlayer>()
            player.element = MediaPlayer()
            player.element.setDataSource(context, Uri.parse(notification.SoundUrl))
            player.element.setOnPreparedListener(MediaPlayerStarter(player))
            // prepareAsync returns at once; the prepared listener reaches the player through the
            // Ref and starts playback, as the sound test checks.
            player.element.prepareAsync()
        }
    }
}
