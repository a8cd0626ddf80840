/*
 * A mutable holder for notification fields: the caller fills them in, and build() turns them into
 * a platform Notification; limitLength trims text before it is stored.
 */
package notification

import android.app.Notification
import android.app.PendingIntent
import android.content.Context

import androidx.core.graphics.drawable.IconCompat

/**
 * Collects what a notification shows; build() hands it to the platform's Notification.Builder.
 * The small icon is read from notification.icon.
 */
class NotificationBuilder(private val context: Context, var channelId: String) {
    var contentTitle: CharSequence? = null
    var contentText: CharSequence? = null
    var color = 0
    var contentIntent: PendingIntent? = null
    /**
     * Never posted itself; it only carries the small icon id that build() reads.
     */
    val notification = Notification()
    var largeIcon: IconCompat? = null
    var groupKey: String? = null
    /**
     * Zero means no default sound, vibration or lights until applyDefaults is called.
     */
    private var defaults = 0

    // The default sound, vibration and lights
    fun applyDefaults() {
        defaults = Notification.DEFAULT_ALL
    }

    fun build(): Notification = Notification.Builder(context, channelId)
        .setContentTitle(contentTitle)
        .setContentText(contentText)
        .setColor(color)
        .setContentIntent(contentIntent)
        .setSmallIcon(notification.icon)
        .setLargeIcon(largeIcon?.toIcon(context))
        .setGroup(groupKey)
        .setDefaults(defaults)
        .build()

    companion object {
        // The longest text androidx's NotificationCompat keeps; the platform builder may cut more.
        private const val MAX_LENGTH = 5 * 1024

        // A null or short text comes back unchanged; a 6000-character text is cut to its first
        // 5120 characters.
        @JvmStatic fun limitLength(text: CharSequence?): CharSequence? =
            if (text != null && text.length > MAX_LENGTH) text.subSequence(0, MAX_LENGTH) else text
    }
}
