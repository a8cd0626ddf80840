/*
 * Checks how MainActivity loads and shows pages: the start and deep links, links clicked in the
 * page, progress and error screens, the back key, banner and interstitial ads, the file chooser,
 * popup windows and offline retries. Each test launches through AppHost, then calls the activity's
 * WebView clients, receivers and result handlers directly, and reads loads back from Robolectric's
 * ShadowWebView. The tests call loadUrl themselves wherever the activity's code needs a current
 * URL.
 */
package com.prirolin.workoutapp

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Message
import android.view.KeyEvent
import android.view.View
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@RunWith(RobolectricTestRunner::class)
class PageLoadingTest {

    private val home = "https://gymsite.example/app"
    /**
     * Every load the app starts itself must send this header.
     */
    private val appHeaders = mapOf("X-AccessMode" to "WorkoutAppAndroidApk")

    @Test
    fun startLoadsHomePageWithAppHeaderAndStartsService() {
        val activity = launch()
        assertEquals(home, activity.web.lastLoadedUrl)
        assertEquals(appHeaders, activity.web.lastAdditionalHttpHeaders)
        val agent = activity.webView.settings.userAgentString
        // The user agent gains a suffix naming the app and loses the WebView marker "; wv".
        assertTrue(agent.endsWith(" | WorkoutAppAndroidApk") && !agent.contains("; wv"))
        assertEquals(BackgroundService::class.java.name, shadowOf(activity).nextStartedService.component!!.className)
        // Sets up system bars of 24 px at the top and 48 px at the bottom; the main view must take
        // the bottom inset as its padding.
        val bars = WindowInsetsCompat.Builder().setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 24, 0, 48)).build()
        ViewCompat.dispatchApplyWindowInsets(activity.findViewById(R.id.contsinerLayout), bars)
        assertEquals(48, activity.findViewById<View>(R.id.main).paddingBottom)
    }

    @Test
    fun deepLinkLoadsPortalPageOnceWithWebHeader() {
        val activity = launch(Uri.parse("workoutapp://workouts/12"))
        // A workoutapp link maps its host and path onto the portal site, and the page loads with
        // the Web header instead of the app's.
        assertEquals("https://portal.gymsite.example/workouts/12", activity.web.lastLoadedUrl)
        assertEquals(mapOf("X-AccessMode" to "Web"), activity.web.lastAdditionalHttpHeaders)
        // loadPage(null) returns to the home page, so the deep link is used only once.
        activity.loadPage(null)
        assertEquals(home, activity.web.lastLoadedUrl)
    }

    @Test
    fun linksThatAreNotHttpsPagesOfTheSiteAreIgnored() {
        // Each of these must fall back to the home page: an odd custom-scheme host, plain http, a
        // look-alike host, and the site name placed in the path.
        for (link in listOf("workoutapp://a\\@evil.example/", "http://gymsite.example/x",
                            "https://xgymsite.example/x", "https://evil.example/gymsite.example")) {
            assertEquals(link, home, launch(Uri.parse(link)).web.lastLoadedUrl)
        }
        // Scheme and host are matched ignoring case, and the link is loaded with its case kept.
        assertEquals("HTTPS://Portal.GYMSITE.example/a",
                     launch(Uri.parse("HTTPS://Portal.GYMSITE.example/a")).web.lastLoadedUrl)
    }

    @Test
    fun linksInThePage() {
        val activity = launch()
        val client = activity.webViewClient
        // A /portal/ path on the main site is rewritten to the portal host and loaded in the
        // WebView.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "https://gymsite.example/portal/plans"))
        assertEquals("https://portal.gymsite.example/plans", activity.web.lastLoadedUrl)

        // An outside site opens in the browser with the app header passed as extra browser
        // headers.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "https://www.facebook.com/gym"))
        val tab = shadowOf(activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, tab.action)
        assertEquals("https://www.facebook.com/gym", tab.dataString)
        assertEquals("WorkoutAppAndroidApk",
                     tab.getBundleExtra("com.android.browser.headers")!!.getString("X-AccessMode"))

        CookieManager.getInstance().setCookie(home, "session=1")
        // Logout is left to the WebView (false), but history and all cookies are cleared first.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, "https://gymsite.example/logout"))
        assertTrue(activity.web.wasClearHistoryCalled())
        assertFalse(CookieManager.getInstance().hasCookies())

        // Other pages of the site load in the WebView without starting anything.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, "https://gymsite.example/plans"))
        assertNull(shadowOf(activity.application).nextStartedActivity)
    }

    @Test
    fun pageLoadShowsProgressThenPageAndErrorsOpenErrorScreen() {
        val activity = launch()
        val client = activity.webViewClient
        client.onPageStarted(activity.webView, home, null)
        assertEquals(View.VISIBLE, activity.progressBar.visibility)
        client.onPageFinished(activity.webView, home)
        // The finished page is acted on after a delay; 300 ms of looper time lets the delayed task
        // hide the progress bar and show the page.
        idle(300)
        assertEquals(View.GONE, activity.progressBar.visibility)
        assertEquals(View.VISIBLE, activity.webView.visibility)

        // An error followed by the page finishing hides the page and opens ErrorActivity for a
        // result.
        client.onReceivedError(activity.webView, null, object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "offline"
        })
        client.onPageFinished(activity.webView, home)
        assertEquals(View.GONE, activity.webView.visibility)
        val errorScreen = shadowOf(activity).nextStartedActivityForResult
        assertEquals(ErrorActivity::class.java.name, errorScreen.intent.component!!.className)

        // Retry on the error screen finishes it, and its result reloads the page.
        val error = Robolectric.buildActivity(ErrorActivity::class.java, errorScreen.intent).setup().get()
        error.findViewById<View>(R.id.retryButton).performClick()
        assertTrue(error.isFinishing)
        // Gives the activity a current URL to reload.
        activity.webView.loadUrl(home)
        // The RESULT_CANCELED that ErrorActivity's finish returns must on its own reload the page
        // with the app header.
        shadowOf(activity).receiveResult(errorScreen.intent, Activity.RESULT_CANCELED, null)
        assertEquals(appHeaders, activity.web.lastAdditionalHttpHeaders)
    }

    @Test
    fun secondHttpErrorInARowOnlyHidesThePage() {
        val activity = launch()
        val response = WebResourceResponse("text/html", "UTF-8", 500, "Server Error", null, null)
        // The first HTTP error opens the error screen; a second one straight after only hides the
        // WebView.
        activity.webViewClient.onReceivedHttpError(activity.webView, null, response)
        assertNotNull(shadowOf(activity).nextStartedActivityForResult)
        activity.webViewClient.onReceivedHttpError(activity.webView, null, response)
        assertEquals(View.GONE, activity.webView.visibility)
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }

    @Test
    fun backGoesBackInHistoryOrClosesTheActivity() {
        val activity = launch()
        val back = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)
        // With history, back calls goBack once and keeps the activity; without history, back
        // finishes it.
        activity.web.setCanGoBack(true)
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back))
        assertEquals(1, activity.web.goBackInvocations)
        assertFalse(activity.isFinishing)
        activity.web.setCanGoBack(false)
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun bannerShowsOnlyForUsersWithAdsOutsideThePortal() {
        val activity = launch()
        activity.console(USER)
        // USER is not ad-free, so the banner shows on the main site.
        assertEquals(View.VISIBLE, activity.adView.visibility)
        activity.webView.loadUrl("https://portal.gymsite.example/plans")
        // Moving to the portal and rechecking hides the banner; an ad-free user hides it on the
        // main site too.
        MainActivity.updateAdVisibility(activity)
        assertEquals(View.GONE, activity.adView.visibility)
        activity.webView.loadUrl(home)
        activity.console(USER.replace("\"IsAdFree\":false", "\"IsAdFree\":true"))
        assertEquals(View.GONE, activity.adView.visibility)
    }

    @Test
    fun interstitialShowsAtThresholdAndOnNewWorkout() {
        val activity = launch()
        activity.console(USER)
        activity.console("""{"Type":"AdSettings","AdPattern":"","InterstitialTriggerThreshold":3}""")
        // An interstitial is already loaded by this point.
        val first = activity.interstitialAd
        assertNotNull(first)
        for (page in listOf("app", "plans", "log", "stats")) {
            activity.webView.loadUrl("https://gymsite.example/$page")
            activity.webViewClient.doUpdateVisitedHistory(activity.webView, activity.webView.url, false)
            // After log the count stands at 2, so stats is the page that reaches the threshold of
            // 3.
            if (page == "log") assertEquals(2, activity.historyDepth)
        }
        // Runs the work the trigger posted to the looper before the count and the ad are checked.
        idle()
        // The third new page showed the ad; its dismissal loaded the next one.
        assertEquals(0, activity.historyDepth)
        val second = activity.interstitialAd
        assertNotNull(second)
        assertNotSame(first, second)

        // A NewWorkout message also uses up the current ad, so yet another one is loaded.
        activity.console("""{"Type":"NewWorkout","Id":"7"}""")
        assertNotNull(activity.interstitialAd)
        assertNotSame(second, activity.interstitialAd)
    }

    /** The device's WebView provider answers parseResult; Robolectric has none. */
    @Implements(WebChromeClient.FileChooserParams::class)
    class DeviceFileChooserParams {
        companion object {
            /**
             * Only RESULT_OK with a data Uri gives a one-element array; anything else gives null.
             */
            @JvmStatic @Implementation
            fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? =
                data?.data?.takeIf { resultCode == Activity.RESULT_OK }?.let { arrayOf(it) }
        }
    }

    @Test
    @Config(shadows = [DeviceFileChooserParams::class])
    fun fileChooserResultReachesThePageOnce() {
        val activity = launch()
        val answers = mutableListOf<Array<Uri>?>()
        val callback = ValueCallback<Array<Uri>> { answers.add(it) }
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        // Returning true takes over the chooser; the activity starts the intent from params for a
        // result.
        assertTrue(activity.chromeClient.onShowFileChooser(activity.webView, callback, params))
        val chooser = shadowOf(activity).nextStartedActivityForResult
        val photo = Uri.parse("content://media/external/images/1")
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(photo))
        // The same result delivered twice must reach the callback only once, so the activity drops
        // the callback after its first answer.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(photo))
        assertEquals(1, answers.size)
        assertEquals(listOf(photo), answers[0]!!.toList())

        activity.chromeClient.onShowFileChooser(activity.webView, callback, params)
        // A cancelled chooser still answers the page, with null.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent,
                                         Activity.RESULT_CANCELED, null)
        assertNull(answers[1])
    }

    @Test
    fun popupWindowOpensItsLinkInTheBrowser() {
        val activity = launch()
        val transport = activity.webView.WebViewTransport()
        // The transport travels in the Message's obj, the way WebView passes it for a new window.
        val message = Message.obtain(android.os.Handler(android.os.Looper.getMainLooper()), 1, transport)
        // onCreateWindow must put a new WebView into the transport and add it as the main
        // WebView's first child.
        assertTrue(activity.chromeClient.onCreateWindow(activity.webView, false, true, message))
        val popup = transport.webView
        assertSame(popup, activity.webView.getChildAt(0))
        assertTrue(shadowOf(popup).webViewClient.shouldOverrideUrlLoading(popup, "https://shop.example/"))
        val browser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://shop.example/", browser.dataString)
    }

    @Test
    fun offlineLoadsRetryTwiceThenOpenErrorScreenAndReloadWhenBack() {
        val activity = launch()
        val manager = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = shadowOf(manager)
        val online = manager.activeNetworkInfo
        // With no active network, the first refresh only retries; the second opens ErrorActivity.
        network.setActiveNetworkInfo(null)
        activity.refresh(false)
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        activity.refresh(false)
        assertEquals(ErrorActivity::class.java.name,
                     shadowOf(activity).nextStartedActivityForResult.intent.component!!.className)

        val receiver = activity.connectivityReceiver
        // While offline, a broadcast only sets the reload flag.
        receiver.onReceive(activity, Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        assertTrue(activity.isReloadRequested)
        activity.webView.loadUrl(home)
        network.setActiveNetworkInfo(online)
        // Back online, the next broadcast clears the flag and reloads with the app header.
        receiver.onReceive(activity, Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        assertFalse(activity.isReloadRequested)
        assertEquals(appHeaders, activity.web.lastAdditionalHttpHeaders)
    }
}
