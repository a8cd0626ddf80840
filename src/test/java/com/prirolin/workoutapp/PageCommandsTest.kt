/*
 * Checks what MainActivity does with each kind of JSON message the page logs to the console: user
 * data, ad settings, notifications posted now or by alarm and their cancelling, the share sheet,
 * permission requests and blob downloads. Each test launches a fresh activity through AppHost,
 * sends messages with console, and reads the results back from Robolectric's shadows of the
 * notification and alarm managers, the activity and the application. Tests that look at
 * BackgroundService's shared list check only their own cancellation token.
 */
package com.prirolin.workoutapp

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.media.MediaPlayer
import android.net.Uri
import android.os.Environment
import android.provider.Settings
import android.util.Base64
import android.webkit.WebResourceRequest

import app.download.Base64DownloadInterface

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

import java.io.File
import java.io.IOException
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class PageCommandsTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * These services come from the same application the activity runs in, so the shadows see
     * everything the app posts or schedules.
     */
    private val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private val notifications = shadowOf(manager)
    private val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)

    /**
     * Builds a Notification message: DeferredSeconds 0 means post now, a positive value means
     * schedule it, and askAlarms sets AskAlarmsPermission.
     */
    private fun notification(token: String, deferredSeconds: Int, askAlarms: Boolean = false) =
        """{"Type":"Notification","NotificationType":"Timer","Title":"Rest over","Message":"Next set",""" +
        """"Importance":4,"DeferredSeconds":$deferredSeconds,"CancellationToken":"$token",""" +
        """"VibrationPattern":[0,200],"AskAlarmsPermission":$askAlarms}"""

    /**
     * Reduces each posted notification to title|text, for example "Rest over|Next set", so a whole
     * list can be compared in one assert.
     */
    private fun posted() = notifications.allNotifications.map {
        it.extras.getCharSequence(android.app.Notification.EXTRA_TITLE).toString() + "|" +
        it.extras.getCharSequence(android.app.Notification.EXTRA_TEXT)
    }

    /**
     * WebResourceRequest is an interface, so a proxy answers getUrl and returns null for every
     * other method; the tests rely only on getUrl.
     */
    private fun request(url: String) = Proxy.newProxyInstance(javaClass.classLoader,
        arrayOf(WebResourceRequest::class.java)) { _, method, _ ->
        if (method.name == "getUrl") Uri.parse(url) else null } as WebResourceRequest

    @Test
    fun userMetaDataIsStoredAndTintsTheProgressBar() {
        val activity = launch()
        activity.console(USER)
        assertEquals("dark", activity.userMetaData!!.Theme)
        // USER's ForeColor must end up as the progress bar's tint.
        assertEquals(Color.parseColor("#FF5722"), activity.progressBar.progressTintList!!.defaultColor)
    }

    @Test
    fun adSettingsBlockMatchingRequests() {
        val activity = launch()
        val client = activity.webViewClient
        // Before any AdSettings message, nothing is blocked.
        assertNull(client.shouldInterceptRequest(activity.webView, request("https://ads.example/a.js")))
        // The pattern is split on commas; the empty entry between the two commas must not match
        // every URL, as the main-site check below confirms.
        activity.console("""{"Type":"AdSettings","AdPattern":"ads.example,,tracker","InterstitialTriggerThreshold":0}""")
        // An upper-case host still matches, so matching ignores case.
        val blocked = client.shouldInterceptRequest(activity.webView, request("https://ADS.example/a.js"))
        // A blocked request gets a short JavaScript reply in place of the real file.
        assertEquals("text/javascript", blocked.mimeType)
        assertEquals("// script blocked", blocked.data.readBytes().toString(Charsets.UTF_8))
        assertNull(client.shouldInterceptRequest(activity.webView, request("https://gymsite.example/app.js")))
        // An empty pattern turns blocking off again, even for URLs that matched before.
        activity.console("""{"Type":"AdSettings","AdPattern":"","InterstitialTriggerThreshold":0}""")
        assertNull(client.shouldInterceptRequest(activity.webView, request("https://ads.example/a.js")))
    }

    @Test
    fun notificationIsPostedAtOnceWithItsSound() {
        val sound = Uri.parse("https://gymsite.example/bell.mp3")
        // Robolectric's MediaPlayer prepares only data sources it has been told about; this
        // registers the bell URL with a 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, sound), ShadowMediaPlayer.MediaInfo(1000, 0))
        val players = mutableListOf<MediaPlayer>()
        // Collects every MediaPlayer the app creates, so the test can check that the single one it
        // made is playing.
        ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }
        val activity = launch()
        // SoundUrl is spliced in just before the message's closing brace.
        activity.console(notification("now", 0).replace("}", ""","SoundUrl":"$sound"}"""))
        assertEquals(listOf("Rest over|Next set"), posted())
        assertTrue(players.single().isPlaying)
        // The channel made for type Timer carries the message's vibration pattern.
        assertArrayEquals(longArrayOf(0, 200), manager.getNotificationChannel("Timer").vibrationPattern)
    }

    @Test
    fun deferredNotificationIsPostedOnceWhenItsAlarmFires() {
        // Creating the service first registers the alarm receiver; without it, the fired alarm
        // would reach no one.
        val service = Robolectric.buildService(BackgroundService::class.java).create()
        // Exact alarms are allowed, so the deferred message schedules an alarm instead of asking
        // for permission.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val activity = launch()
        val before = System.currentTimeMillis()
        activity.console(notification("timer-1", 90))
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type)
        // 90 seconds after the message, with up to one second allowed for the test's own run time:
        // 90,000 to 91,000 ms after before.
        assertTrue(alarm.triggerAtTime - before in 90_000L..91_000L)
        assertTrue(posted().isEmpty())

        alarms.fireAlarm(alarm)
        idle()
        assertEquals(listOf("Rest over|Next set"), posted())
        assertTrue(BackgroundService.scheduledNotifications.none { it.CancellationToken == "timer-1" })
        // Delivering the same alarm intent again must post nothing more, because the entry was
        // removed on the first firing.
        app.sendBroadcast(shadowOf(alarm.operation).savedIntent)
        idle()
        assertEquals(1, posted().size)
        // Unregisters the shared receiver so later tests start without it.
        service.destroy()
    }

    @Test
    fun deferredNotificationWithoutExactAlarmsAsksForThemOnce() {
        // Without exact-alarm permission, a message with AskAlarmsPermission opens the system
        // settings screen and explains why in a toast.
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        val activity = launch()
        activity.console(notification("timer-2", 90, askAlarms = true))
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, settings.action)
        assertEquals("Alarms are used for the Countdown Timer feature.", ShadowToast.getTextOfLatestToast())
        // A second such message must not open settings again, and neither message schedules an
        // alarm.
        activity.console(notification("timer-3", 90, askAlarms = true))
        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun notificationCancelStopsTheAlarm() {
        val service = Robolectric.buildService(BackgroundService::class.java).create()
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val activity = launch()
        activity.console(notification("timer-4", 60))
        val alarm = alarms.scheduledAlarms.single()
        // Cancelling by token removes both the alarm and the list entry, so even the old intent,
        // delivered by hand, posts nothing.
        activity.console("""{"Type":"NotificationCancel","CancellationToken":"timer-4"}""")
        assertTrue(alarms.scheduledAlarms.isEmpty())
        assertTrue(BackgroundService.scheduledNotifications.none { it.CancellationToken == "timer-4" })
        app.sendBroadcast(shadowOf(alarm.operation).savedIntent)
        idle()
        assertTrue(posted().isEmpty())
        service.destroy()
    }

    @Test
    fun alarmOfAnotherTypeIsIgnored() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val activity = launch()
        activity.console(notification("timer-5", 60))
        val fired = shadowOf(alarms.scheduledAlarms.single().operation).savedIntent
        // The fired intent, with ALARMTYPE changed to 7, goes straight to the shared receiver; it
        // must neither post the notification nor drop the waiting entry.
        BackgroundService.receiver.onReceive(app, Intent(fired).putExtra("ALARMTYPE", 7))
        assertTrue(posted().isEmpty())
        assertTrue(BackgroundService.scheduledNotifications.any { it.CancellationToken == "timer-5" })
    }

    @Test
    fun shareSheetOpensTheChooserWithTextAndImage() {
        val activity = launch()
        // The app's notification icon supplies real PNG bytes, sent as a bare base64 DataUrl.
        val png = Base64.encodeToString(File("src/main/res/drawable/notification_icon.png").readBytes(), Base64.NO_WRAP)
        activity.console("""{"Type":"ShareSheet","DataUrl":"$png","Text":"New record","Title":"My workout"}""")
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the actual share intent, which must carry the text and a stream Uri
        // for the image.
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("New record", share.getStringExtra(Intent.EXTRA_TEXT))
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))

        // A ShareSheet that carries only a Title starts nothing.
        activity.console("""{"Type":"ShareSheet","Title":"Nothing"}""")
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun permissionRequestsAskOnlyForWhatIsNotGranted() {
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        val activity = launch()
        // Storage maps to both read and write external-storage permissions in one request.
        activity.console("""{"Type":"PermissionRequest","Permission":"Storage"}""")
        val storage = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                     storage.requestedPermissions.toList())
        activity.console("""{"Type":"PermissionRequest","Permission":"Notifications"}""")
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS),
                     shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        activity.console("""{"Type":"PermissionRequest","Permission":"Alarms"}""")
        // Alarms is not a runtime permission; with exact alarms denied, it opens the
        // schedule-exact-alarm settings screen.
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(activity).nextStartedActivity.action)

        val asked = shadowOf(activity).lastRequestedPermission
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        activity.console("""{"Type":"PermissionRequest","Permission":"Notifications"}""")
        // Once POST_NOTIFICATIONS is granted, asking again requests nothing, so the last request
        // is still the same object.
        assertSame(asked, shadowOf(activity).lastRequestedPermission)

        // A denied notifications request explains itself when a rationale is due.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true)
        // Calls the result handler directly with the activity's own request code, as the system
        // would after its dialog.
        activity.onRequestPermissionsResult(activity.PERMISSION_REQUEST,
            arrayOf(Manifest.permission.POST_NOTIFICATIONS), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("Notifications Permission", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
    }

    @Test
    fun blobDownloadIsSavedAndNotified() {
        val activity = launch()
        val listener = activity.web.downloadListener
        // A blob URL makes the WebView run script that fetches the blob with XHR; any other URL
        // only logs a line to the console.
        listener.onDownloadStart("blob:https://gymsite.example/9", "", "", "", 0)
        assertTrue(activity.web.lastLoadedUrl.contains("xhr.open('GET', 'blob:https://gymsite.example/9'"))
        listener.onDownloadStart("https://gymsite.example/plan.pdf", "", "", "", 0)
        assertEquals("javascript: console.log('It is not a Blob URL');", activity.web.lastLoadedUrl)

        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        // Points external storage at the Downloads folder's parent, so the public Downloads
        // directory resolves to the place the assertions read.
        ShadowEnvironment.setExternalStorageDirectory(downloads.parentFile!!.toPath())
        val bridge = activity.web.getJavascriptInterface("Android") as Base64DownloadInterface
        val bytes = "%PDF-1.4 plan".toByteArray()
        // The bridge decodes the data URL and writes plan.pdf into the app's folder under
        // Downloads.
        bridge.getBase64FromBlobData("data:application/pdf;base64," + Base64.encodeToString(bytes, Base64.DEFAULT), "plan.pdf")
        assertArrayEquals(bytes, File(downloads, "MakeThoseGains/plan.pdf").readBytes())
        val posted = notifications.allNotifications.single()
        assertEquals("plan.pdf|File downloaded", posted().single())
        // Tapping the notification opens the file through the app's content provider, typed
        // application/pdf from the data URL.
        val open = shadowOf(posted.contentIntent).savedIntent
        assertEquals("content://com.prirolin.workoutapp.provider/downloads/MakeThoseGains/plan.pdf", open.dataString)
        assertEquals("application/pdf", open.type)

        try {
            // A name that climbs out of the folder must throw IOException and leave no file beside
            // the folder.
            bridge.getBase64FromBlobData("data:text/plain;base64,eA==", "../x")
            throw AssertionError("a name outside the folder was written")
        } catch (expected: IOException) {
            assertFalse(File(downloads, "x").exists())
        }
    }
}
