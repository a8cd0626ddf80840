/*
 * Hosts the app's web content in a single WebView and wires around it ads, a connectivity
 * receiver, a background service, deep links and runtime permissions. Loading runs through
 * refresh(false), which sets isLoadPending and calls loadPage. Both methods share retryCount, and
 * an offline attempt after it has reached 2 becomes refresh(true), which hides the page and starts
 * ErrorActivity. Returning from that screen lands in onActivityResult, which calls refresh(false)
 * again. The companion's isResumed flag, kept by onPause and onResume, gates showToast.
 * updateAdVisibility sets the banner's visibility from load state, user metadata and the current
 * URL.
 */
package com.prirolin.workoutapp

import android.Manifest
import android.app.AlarmManager
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd

import receiver.ConnectivityReceiver

import app.download.BannerAdListener
import app.download.Base64DownloadInterface
import app.download.BlobDownloadListener
import web.InitializationListener
import app.download.InterstitialAdCallback
import app.download.WorkoutChromeClient
import app.download.WorkoutWebViewClient

import java.util.Locale

import kotlin.jvm.internal.Ref

public class MainActivity : AppCompatActivity() {

    /**
     * Request codes: FILE_CHOOSER_REQUEST results feed filePathCallback, ERROR_REQUEST marks the
     * return from ErrorActivity, and PERMISSION_REQUEST selects the notification check in
     * onRequestPermissionsResult.
     */
    val FILE_CHOOSER_REQUEST = 100
    private val ERROR_REQUEST = 101
    val PERMISSION_REQUEST = 102

    @JvmField var lastUrl = ""
    /**
     * Cleared by the first loadPage call that actually loads a page.
     */
    var isNewSession = true

    private val homeUrl = "https://gymsite.example/app"
    @JvmField val homeDomain = "gymsite.example"
    @JvmField val portalPrefix = "portal."
    @JvmField var initialUrl = ""
    private var deepLinkUrl = ""

    /**
     * Sent with every loadPage request except a deep link, which gets X-AccessMode set to Web
     * instead.
     */
    private val extraHeaders = mapOf(
        "X-AccessMode" to "WorkoutAppAndroidApk"
    )

    /**
     * Registered at construction because registerForActivityResult must run before the activity is
     * started; its result callback is empty, so it only serves to open the exact-alarm settings
     * screen.
     */
    private val activityResultLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()) {}

    lateinit var webView: WebView
    lateinit var progressBar: ProgressBar
    lateinit var connectivityReceiver: ConnectivityReceiver

    lateinit var adView: AdView
    @JvmField
    var interstitialAd: InterstitialAd? = null
    @JvmField
    var userMetaData: UserMetaData? = null

    lateinit var webViewClient: WorkoutWebViewClient
    lateinit var chromeClient: WorkoutChromeClient
    @JvmField
    var adSettings: AdSettings? = null

    @JvmField
    var isLoading = false
    @JvmField
    var isRetrying: Boolean = false
    var isReloadRequested: Boolean = false
    /**
     * Gate for loadPage: it loads nothing until this is true, and within this class only
     * refresh(false) sets it.
     */
    var isLoadPending: Boolean = false

    /**
     * Held until the chooser result arrives in onActivityResult, then answered once and cleared.
     */
    var filePathCallback: ValueCallback<Array<Uri>>? = null
    @JvmField
    var lastError: WebResourceError? = null
    @JvmField
    var hasError = false

    /**
     * Above 1, refresh(true) only hides the WebView instead of opening ErrorActivity;
     * refresh(false) resets it to 0.
     */
    @JvmField
    var errorCount = 0
    /**
     * Reset to 0 on back navigation and before the error screen opens.
     */
    @JvmField
    var historyDepth = 0
    @JvmField
    var isBannerLoaded = false

    var notification: Notification? = null
    /**
     * Latch so requestExactAlarmPermission acts at most once per activity instance.
     */
    var isAlarmRequested = false

    /**
     * Offline attempt counter shared by loadPage and refresh(false); an offline call made once it
     * has reached 2 resets it and shows the error screen.
     */
    private var retryCount = 0

    /**
     * Any return from ErrorActivity triggers a reload whatever the result code; a file-chooser
     * result is converted by parseResult into a Uri array, or null when cancelled, and the
     * callback is dropped so it is answered only once.
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)

        if (requestCode == ERROR_REQUEST) {
            refresh(false)
        }
        if (requestCode == FILE_CHOOSER_REQUEST) {
            filePathCallback?.apply {
                onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent))
                filePathCallback = null
            }
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)
        val containerLayout = findViewById<View>(R.id.contsinerLayout)
        // Wrapped in a Ref so the insets lambda below reads the same view reference.
        val contentView = Ref.ObjectRef<View>()
        contentView.element = findViewById(R.id.main)
        // Keeps the content clear of the system bars and the keyboard
        ViewCompat.setOnApplyWindowInsetsListener(containerLayout) { _, insets ->
            val systemBarsInsets =
                insets.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime())
            contentView.element.updatePadding(
                left = systemBarsInsets.left,
                top = systemBarsInsets.top,
                right = systemBarsInsets.right,
                bottom = systemBarsInsets.bottom)
            // Consuming the insets stops them from being dispatched further, so child views do not
            // apply the same padding again.
            WindowInsetsCompat.CONSUMED
        }

        intent.data?.apply {
            val link = toString().replace("workoutapp://", "https://portal.gymsite.example/")
            if (isAppUrl(link)) deepLinkUrl = link
        }

        adView = findViewById(R.id.ad_view)
        // Starts hidden; within this class only updateAdVisibility makes it visible.
        adView.visibility = View.GONE
        adView.adListener = BannerAdListener(this)

        MobileAds.initialize(this, InitializationListener())

        adView.loadAd(AdRequest.Builder().build())

        InterstitialAd.load(
            this,
            "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX",
            AdRequest.Builder().build(),
            InterstitialAdCallback(this)
        )

        // Both clients get the activity directly and again through a Ref holder.
        val clientHost = Ref.ObjectRef<MainActivity>()
        clientHost.element = this
        webViewClient = WorkoutWebViewClient(this, clientHost)
        val chromeHost = Ref.ObjectRef<MainActivity>()
        chromeHost.element = this
        chromeClient = WorkoutChromeClient(this, chromeHost)
        webView = findViewById(R.id.webView)
        webView.setBackgroundColor(Color.BLACK)
        webView.webViewClient = webViewClient
        webView.webChromeClient = chromeClient

        webView.settings.javaScriptEnabled = true
        webView.settings.savePassword = true
        webView.settings.domStorageEnabled = true

        webView.settings.setSupportMultipleWindows(true)
        webView.settings.javaScriptCanOpenWindowsAutomatically = true
        // Drops the "; wv" WebView marker and appends an app tag, e.g. "(Linux; Android 14; wv)
        // ..." becomes "(Linux; Android 14) ... | WorkoutAppAndroidApk".
        webView.settings.userAgentString =
            (webView.settings.userAgentString.replace("; wv","") + " | WorkoutAppAndroidApk")

        webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        webView.settings.allowContentAccess = true
        webView.settings.allowFileAccess = true
        webView.settings.mediaPlaybackRequiresUserGesture = false
        CookieManager.getInstance().setAcceptCookie(true)

        webView.overScrollMode = View.OVER_SCROLL_NEVER

        // Exposed to page JavaScript as window.Android, built on the application context rather
        // than the activity.
        webView.addJavascriptInterface(Base64DownloadInterface(applicationContext), "Android")
        webView.setDownloadListener(BlobDownloadListener(this))

        progressBar = findViewById(R.id.progressBar)
        // Kept above the WebView so it stays visible while pages load.
        progressBar.bringToFront()

        connectivityReceiver = ConnectivityReceiver(this)
        // Paired with unregisterReceiver in onDestroy; the two calls must stay balanced, since
        // unregistering a receiver that was never registered throws.
        registerReceiver(connectivityReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))

        startService(Intent(this, BackgroundService::class.java))
    }

    public override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(connectivityReceiver)
    }

    private fun isAppUrl(url: String): Boolean {
        if (url.contains('\\')) return false
        val uri = Uri.parse(url)
        val host = uri.host?.lowercase(Locale.ROOT) ?: return false
        return uri.scheme.equals("https", ignoreCase = true) &&
            (host == homeDomain || host.endsWith(".$homeDomain"))
    }

    /**
     * Back walks the WebView history, clearing historyDepth, and closes the activity once there is
     * no history left; returning true consumes the key either way.
     */
    public override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (webView.canGoBack()) {
                    historyDepth = 0
                    webView.goBack()
                }
                else {
                    finish()
                }
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    public override fun onPause() {
        super.onPause()
        // Named through the class: Activity's own hidden isResumed() would be taken otherwise.
        MainActivity.isResumed = false
    }

    public override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray)
    {
        // An empty result means the request was interrupted; the method then returns without
        // reaching super.
        if (grantResults.isEmpty()) return

        if (requestCode == PERMISSION_REQUEST) {
            for ((index,it) in permissions.withIndex()) {
                if (it == Manifest.permission.POST_NOTIFICATIONS &&
                    grantResults[index] != PackageManager.PERMISSION_GRANTED) {
                    // The explanation dialog appears only for a denied notification permission,
                    // and only when the system reports that a rationale should be shown.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(
                        this,
                        Manifest.permission.POST_NOTIFICATIONS)) {
                        AlertDialog.Builder(this)
                            .setTitle("Notifications Permission")
                            .setMessage("Notifications are used in the" +
                                        " Countdown Timer to notify you when the timer has completed," +
                                        " and in the Export Download to link you to your downloaded file." +
                                        " You can change this setting anytime if you ever need these features.")
                            .setPositiveButton(android.R.string.yes, null)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show()
                    }
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    public override fun onResume() {
        intent.getData()
        // Undoes setVisible(false) from refresh(true) when the activity comes back, e.g. after
        // ErrorActivity closes.
        setVisible(true)
        super.onResume()
        MainActivity.isResumed = true
    }

    public override fun onStart() {
        super.onStart()
        setVisible(true)
    }

    /**
     * The flag is set before any check, so devices below S, or a user who declines the settings
     * screen, are not asked again. On S and later, without exact-alarm access, it shows the toast
     * and then opens this package's settings page. Any exception ends the request silently.
     */
    fun requestExactAlarmPermission() {
        try {
            if (!isAlarmRequested) {

                isAlarmRequested = true

                val alarmManager = (applicationContext.getSystemService(Context.ALARM_SERVICE) as
                                    AlarmManager)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (!alarmManager.canScheduleExactAlarms()) {
                        val toastMsg = "Alarms are used for the Countdown Timer feature."

                        activityResultLauncher.launch(
                            Intent().apply {
                                action = Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM
                                data = Uri.parse("package:${applicationContext.packageName}")
                            }.also {
                                showToast(applicationContext,toastMsg)
                            })
                    }
                }
            }
        }
        catch (_: Exception) {
        }
    }

    /**
     * Loads a page only when isLoadPending is true. An offline call still goes ahead while
     * retryCount is below 2, and the next offline call resets it and switches to the error screen.
     * A pending deep link takes priority over url, and a null or empty url falls back to homeUrl.
     */
    fun loadPage(url: String?) {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork: NetworkInfo? = cm.activeNetworkInfo
        val isConnected: Boolean = activeNetwork?.isConnected == true

        // After two failed attempts without a connection the error screen is shown
        if (!isConnected) {
            if (retryCount < 2) retryCount++
            else {
                retryCount = 0
                refresh(true)
                return
            }
        }
        if (isLoadPending) {
            isNewSession = false
            hasError = false
            progressBar.progress = 0
            progressBar.visibility = View.VISIBLE

            if (deepLinkUrl != "") {
                val tmp = deepLinkUrl
                deepLinkUrl = ""
                // Cleared before loading so the deep link is used only for this one load.
                webView.loadUrl(tmp, mapOf("X-AccessMode" to "Web"))
            }
            else if (!url.isNullOrEmpty()) webView.loadUrl(url, extraHeaders)
            else webView.loadUrl(homeUrl, extraHeaders)
        }
    }

    /**
     * With showError, a repeated error (errorCount above 1) only hides the WebView; otherwise it
     * clears state and opens ErrorActivity, whose return calls refresh(false). Without showError,
     * the current URL, or homeUrl when there is none, is reloaded through loadPage.
     */
    fun refresh(showError: Boolean) {
        if (showError) {
            retryCount = 0
            if (errorCount > 1) webView.visibility = View.GONE
            else {
                historyDepth = 0
                webView.visibility = View.GONE
                setVisible(false)
                progressBar.progress = 0
                progressBar.visibility = View.GONE
                startActivityForResult(Intent(this, ErrorActivity::class.java), ERROR_REQUEST)
            }
        }
        else {
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetwork: NetworkInfo? = cm.activeNetworkInfo
            
            // Example while offline: retryCount 0 becomes 1 here, loadPage raises it to 2 and
            // still loads; the next offline refresh finds 2 and shows the error screen.
            if (!(activeNetwork?.isConnected == true)) {
                if (retryCount < 2) retryCount++
                else {
                    retryCount = 0
                    refresh(true)
                    return
                }
            }
            hasError = false
            errorCount = 0
            progressBar.progress = 0
            progressBar.visibility = View.VISIBLE
            val refreshUrl = webView.url
            val url = if (refreshUrl.isNullOrEmpty()) homeUrl else refreshUrl
            // Must be set before loadPage, which otherwise does nothing.
            isLoadPending = true

            loadPage(url)
        }
    }
    companion object {
        @JvmField var isResumed = false
        @JvmField var isLaunched = false

        // Ads stay hidden on portal pages and for ad-free users
        @JvmStatic fun updateAdVisibility(activity: MainActivity) {
            if (activity.isBannerLoaded && activity.userMetaData != null) {
                val curUrl = activity.webView.url!!.lowercase(Locale.ROOT)
                if (curUrl.indexOf(activity.portalPrefix) <= -1) {
                    if (!activity.userMetaData!!.IsAdFree) activity.adView.visibility = View.VISIBLE
                    else activity.adView.visibility = View.GONE
                    return
                }
            }
            activity.adView.visibility = View.GONE
        }

        @JvmStatic fun showToast(context: Context, text: String) {
            // Toasts are dropped while neither MainActivity nor ErrorActivity is resumed.
            if (isResumed || ErrorActivity.isResumed) {
                Toast.makeText(context, text, Toast.LENGTH_LONG).show()
            }
        }
    }
}
