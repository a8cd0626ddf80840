/*
 * Test helpers that play Android's part: launch builds MainActivity through Robolectric and sends
 * the connectivity broadcast that starts the first load, idle drains the main looper, and console
 * hands a JSON message to the chrome client as if the page had logged it.
 */
package com.prirolin.workoutapp

import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.webkit.ConsoleMessage

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView

import java.time.Duration

// The host's part in the tests: Android starting the app, its main looper, and the page's console.

fun launch(link: Uri? = null): MainActivity {
    // A link turns the start into a VIEW intent, the way a deep link arrives; without one it is a
    // plain MAIN start.
    val intent = if (link == null) Intent(Intent.ACTION_MAIN) else Intent(Intent.ACTION_VIEW, link)
    val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    // Android hands a newly registered receiver the current connectivity broadcast.
    RuntimeEnvironment.getApplication().sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
    idle()
    return activity
}

/**
 * With the default of 0 it runs only tasks already due; a larger value also moves the clock
 * forward, so tasks delayed within that span run too.
 */
fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

fun MainActivity.console(json: String) {
    // idle() afterwards lets anything the message posted run before the test looks.
    chromeClient.onConsoleMessage(ConsoleMessage(json, "page.js", 1, ConsoleMessage.MessageLevel.LOG))
    idle()
}

val MainActivity.web: ShadowWebView get() = shadowOf(webView)

/**
 * A signed-in user who is not ad-free, with ForeColor #FF5722, which the tests check against the
 * progress bar and the banner.
 */
const val USER = """{"Type":"UserMetaData","IsAdFree":false,"IsAdmin":false,"IsAnonymous":false,"Theme":"dark","ForeColor":"#FF5722","BackColor":"#000000","NavColor":"#111111"}"""
