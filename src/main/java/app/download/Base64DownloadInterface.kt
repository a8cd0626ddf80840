/*
 * Takes a base64 data URL and a file name from WebView JavaScript, decodes the payload into a
 * MakeThoseGains folder in shared storage, and posts a notification whose tap opens the saved
 * file. The folder is under Downloads on API 30 and above, and at the storage root below that.
 * Names whose canonical path leaves that folder are rejected before anything is written. The file
 * is shared through FileProvider with a read grant, and each call takes the next id from
 * IdSequence.counter for its notification.
 */
package app.download

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.util.Base64
import android.webkit.JavascriptInterface
import android.webkit.MimeTypeMap

import androidx.core.content.FileProvider
import androidx.core.graphics.drawable.IconCompat

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.DateFormat
import java.util.Date

import notification.NotificationBuilder

import com.prirolin.workoutapp.R

class Base64DownloadInterface(val context: Context) {

@JavascriptInterface
@Throws(IOException::class)
fun getBase64FromBlobData(base64Data: String, fileName: String) {
val notificationId = IdSequence.counter.incrementAndGet()
DateFormat.getDateTimeInstance().format(Date())
val storageDir : File
if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
storageDir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString() + "/MakeThoseGains")

} else {
storageDir =  File(Environment.getExternalStorageDirectory().toString() + "/MakeThoseGains")
}
var path: String? = null
if (storageDir.exists() || storageDir.mkdirs()) {
path = storageDir.toString()
}
val pdfFile = File(path + "/" + fileName)
// Canonicalizing resolves segments such as "..", so a name like "../x.pdf" ends up outside the
// folder and throws before any write.
if (!pdfFile.canonicalPath.startsWith(File(path.toString()).canonicalPath + File.separator)) {
throw IOException("Invalid file name: $fileName")
}
// Keeps only the text after the "base64," marker of a data URL; if the marker is absent, indexing
// 1 throws IndexOutOfBoundsException.
val pureBase64Encoded = base64Data.split("base64,")[1]
val decodedBytes = Base64.decode(pureBase64Encoded, Base64.DEFAULT)
val os = FileOutputStream(pdfFile, false)
// use closes the stream also when write throws.
os.use {
os.write(decodedBytes)
os.flush()
}
if(pdfFile.exists()) {
val intent = Intent()
intent.action = Intent.ACTION_VIEW
// For "report.pdf" the dot is at 6, so ext is "pdf"; with no dot both lookups give -1 and ext
// becomes the whole name.
val extDotPosition = fileName.lastIndexOf(".")
// extension without the leading dot, as expected by MimeTypeMap
val ext = fileName.substring(fileName.lastIndexOf(".", extDotPosition) + 1)
// The authority must match the FileProvider declared for the app, or getUriForFile throws.
val AUTHORITY: String = context.getApplicationContext().packageName + ".provider"
//set the uri
val uri = FileProvider.getUriForFile(context, AUTHORITY, pdfFile)
intent.setDataAndType(uri, MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext))
intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
val pending = PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_CANCEL_CURRENT)
val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
val channel =
NotificationChannel("com.prirolin.workoutapp.notifications.v2", "name", NotificationManager.IMPORTANCE_LOW)
val notificationBuilder =
NotificationBuilder(context, "com.prirolin.workoutapp.notifications.v2")
    .apply {
    contentTitle = NotificationBuilder.limitLength(fileName)
    contentText = NotificationBuilder.limitLength("File downloaded")
    color = Color.argb(1, 0xFF, 0xBF, 0x00)
    contentIntent = pending
    channelId = "com.prirolin.workoutapp.notifications.v2"
    notification.icon = R.drawable.notification_icon
    }
    .apply {
    val bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.notification_icon)
    // decodeResource returns null when the drawable can't be decoded as a bitmap, so the large
    // icon is left unset.
    largeIcon = if (bitmap == null) null else IconCompat.createWithBitmap(bitmap)
    }
    .apply {
    applyDefaults()
    this.groupKey = "com.prirolin.workoutapp.notifications"
    }
    val notification = notificationBuilder.build()
    // Creating a channel with an id that already exists doesn't add a second channel.
    notificationManager.createNotificationChannel(channel)
    notificationManager.notify(notificationId, notification)
    }
    }
}
