package app.download

import json.JsonMapper
import permissions.PermissionChecks
import web.PopupWebViewClient

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Message
import android.provider.MediaStore
import android.util.Base64
import android.webkit.ConsoleMessage
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

import com.prirolin.workoutapp.AdSettings
import com.prirolin.workoutapp.BackgroundService
import com.prirolin.workoutapp.MainActivity
import com.prirolin.workoutapp.Notification
import com.prirolin.workoutapp.NotificationCancel
import com.prirolin.workoutapp.PermissionRequest
import com.prirolin.workoutapp.ShareSheet
import com.prirolin.workoutapp.UserMetaData

import kotlin.jvm.internal.Ref

/**
 * Links the WebView page to the activity. It handles file picking, load progress, popup windows
 * and commands that the page writes to the console. host is only used as the Activity on which the
 * interstitial ad is shown.
 */
class WorkoutChromeClient(
    private val activity: MainActivity,
    private val host: Ref.ObjectRef<*>
) : WebChromeClient() {
    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams
    ): Boolean {
        // A chooser that is still waiting gets null, so its request on the page finishes before
        // the new callback replaces it.
        if (activity.filePathCallback != null) {
            activity.filePathCallback?.onReceiveValue(null)
            activity.filePathCallback = null
        }

        // The activity holds the callback, so its result handling for FILE_CHOOSER_REQUEST can
        // pass the picked Uris back to the page.
        activity.filePathCallback = filePathCallback

        val intent = fileChooserParams.createIntent()

        try {
            // Returning true tells WebView that the result will come later through the stored
            // callback.
            activity.startActivityForResult(intent!!, activity.FILE_CHOOSER_REQUEST)
        } catch (e: ActivityNotFoundException) {
            // No app can handle the intent, so the stored callback is cleared and false is
            // returned. WebView then treats the chooser as not shown.
            activity.filePathCallback = null
            return false
        }
        return true
    }

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        // WebView reports progress as a value from 0 to 100.
        activity.progressBar.progress = newProgress
    }

    override fun onCreateWindow(
        view: WebView,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message
    ): Boolean {
        // The popup WebView is added as a child of the opener and handed back through the
        // transport in resultMsg.
        val newWebView = WebView(activity)
        view.addView(newWebView)
        val transport = resultMsg.obj as WebView.WebViewTransport
        transport.webView = newWebView
        // transport.webView must be set before sendToTarget, because delivering the message is
        // what binds the new window to the popup view.
        resultMsg.sendToTarget()
        newWebView.webViewClient =
            PopupWebViewClient(2, activity)
        return true
    }

    // The page sends its commands as console messages carrying a JSON "Type" field.
    override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
        // Commands are found by case-sensitive substring matches. Each block below tests the whole
        // message on its own, so several blocks could act on one message.
        val msg = consoleMessage!!.message()!!

        if (msg?.contains("\"Type\":\"UserMetaData\"", false) == true){
            val mapper = JsonMapper()
            // userMetaData must be stored before any NewWorkout message arrives, since that block
            // dereferences it with !!.
            activity.userMetaData = mapper.fromJson(UserMetaData::class.java, msg)
            MainActivity.updateAdVisibility(activity)

            val data = activity.userMetaData!!;

            // An empty or null ForeColor keeps the current tint. Otherwise the text goes to
            // Color.parseColor, which accepts forms such as "#RRGGBB".
            if (data.ForeColor != null && data.ForeColor != "")
                activity.progressBar.progressTintList = ColorStateList.valueOf(
                    Color.parseColor(data.ForeColor)
                )
        }

        if (msg?.contains("\"Type\":\"NewWorkout\"", false) == true){
            // The ad shows only when IsAdFree is false and an interstitial is loaded. After it
            // shows, historyDepth is reset to 0.
            if (activity.userMetaData!!.IsAdFree == false){
                if (activity.interstitialAd != null){
                    activity.interstitialAd!!.show(host.element as Activity)
                    activity.historyDepth = 0;
                }
            }
        }

        if (msg?.contains("\"Type\":\"AdSettings\"", false) == true){
            val mapper = JsonMapper()
            activity.adSettings = mapper.fromJson(AdSettings::class.java, msg)
        }

        if (msg?.contains("\"Type\":\"NotificationCancel\"", false) == true){
            val mapper = JsonMapper()
            val cancelObj = mapper.fromJson(NotificationCancel::class.java, msg)
            // The parsed NotificationCancel object is passed straight to the receiver, which
            // cancels the matching scheduled alarm.
            BackgroundService.receiver.cancelScheduledAlarm(
                activity.applicationContext,
                cancelObj
            )
        }

        // The closing quote in the pattern stops "NotificationCancel" messages from also matching
        // here.
        if (msg?.contains("\"Type\":\"Notification\"", false) == true){
            val mapper = JsonMapper()
            val notifObj = mapper.fromJson(Notification::class.java, msg)
            // A DeferredSeconds of 0 or less shows the notification at once. For example, 0 shows
            // it now and 60 goes to the alarm path.
            if (notifObj.DeferredSeconds <= 0){
                BackgroundService.receiver.notificationShow(
                    activity.applicationContext, notifObj
                )
            }else{
                val alarmManager = activity.applicationContext.getSystemService(
                    Context.ALARM_SERVICE
                ) as AlarmManager
                // From API 31, exact alarms need the user's grant. Without it, the notification is
                // kept on the activity and the permission is requested, but only when
                // AskAlarmsPermission is set. Otherwise nothing is scheduled.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()){
                    if (notifObj.AskAlarmsPermission) {
                        activity.notification = notifObj
                        activity.requestExactAlarmPermission()
                    }
                }else{
                    BackgroundService.receiver.scheduleNotificationAlarm(
                        activity.applicationContext,
                        notifObj)
                }
            }
        }

        if (msg?.contains("\"Type\":\"ShareSheet\"", false) == true){
            val mapper = JsonMapper()
            val shareObj = mapper.fromJson(ShareSheet::class.java, msg)
            try{
                // Sharing goes ahead when DataUrl or Text has content. For example, blank DataUrl
                // with Text "hi" still shares.
                if (!((shareObj.DataUrl.isNullOrBlank()) && (shareObj.Text.isNullOrBlank()))) {
                    val title = shareObj.Title ?: "Share with"
                    // A null or blank Title gives the chooser the heading "Share with".
                    val msgToInsert = if (shareObj.Title.isNullOrBlank()) "Share with" else title
                    val intent = Intent(Intent.ACTION_SEND)
                    intent.putExtra(Intent.EXTRA_TITLE, shareObj.Title)
                    if (shareObj.Text?.isNotBlank() == true)
                        intent.putExtra(Intent.EXTRA_TEXT, shareObj.Text)
                    intent.type = "image/*"
                    if (!shareObj.DataUrl.isNullOrBlank()){
                        // DataUrl is read as raw Base64 bytes, decoded into a Bitmap and saved to
                        // MediaStore. The returned content Uri string becomes EXTRA_STREAM.
                        val blob: ByteArray = Base64.decode(shareObj.DataUrl, Base64.DEFAULT)
                        val bmp : Bitmap = BitmapFactory.decodeByteArray(blob, 0, blob.size)
                        val path = MediaStore.Images.Media.insertImage(
                            activity.contentResolver,
                            bmp, "MakeThoseGains_Share_" + System.currentTimeMillis(),
                            null)
                        val screenshotUri: Uri = Uri.parse(path)
                        intent.putExtra(Intent.EXTRA_STREAM, screenshotUri)
                    }
                    activity.startActivity(Intent.createChooser(intent, msgToInsert));
                }
            }catch (e: Exception){
                // Any failure while decoding, saving or launching the chooser shows this toast
                // instead.
                MainActivity.showToast(activity.applicationContext, "Could not share workout. Try again")
            }
        }

        if (msg?.contains("\"Type\":\"PermissionRequest\"", false) == true){
            val mapper = JsonMapper()
            val permissionObj = mapper.fromJson(PermissionRequest::class.java, msg)
            try{
                // A missing or blank Permission ends handling here with the default console
                // result.
                if (permissionObj.Permission.isNullOrBlank()){
                    return super.onConsoleMessage(consoleMessage)
                }
                val writeStorage = permissionObj.Permission == "Storage"
                val code = activity.PERMISSION_REQUEST;
                try {
                    // "Storage" asks for read and write external storage together, but only while
                    // write access is not granted. All requests share the PERMISSION_REQUEST code.
                    if (writeStorage) {
                        if (PermissionChecks.check(activity.applicationContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                            activity.requestPermissions(arrayOf(
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE), code)
                        }
                    }
                }catch (e: Exception){}

                // Each permission kind sits in its own try, so an exception in one check does not
                // stop the others.
                try {
                    if (permissionObj.Permission == "Notifications") {
                        if (PermissionChecks.check(activity.applicationContext,
                                Manifest.permission.POST_NOTIFICATIONS)
                            != PackageManager.PERMISSION_GRANTED) {
                            activity.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), code)
                        }
                    }
                }catch (e: Exception){}

                try {
                    if (permissionObj.Permission == "Alarms") {
                        // "Alarms" always opens the exact-alarm request, without checking
                        // canScheduleExactAlarms first.
                        activity.requestExactAlarmPermission()
                    }
                }catch (e: Exception){}

            }catch (e: Exception){
            }
        }

        // Every path ends with the base result, so the message also reaches default console
        // handling.
        return super.onConsoleMessage(consoleMessage)
    }
}
