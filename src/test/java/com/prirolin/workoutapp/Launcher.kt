/*
 * It only prints and asserts nothing, so the run fails only if something throws.
 */
package com.prirolin.workoutapp

import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start: Android hosts the app, and here Robolectric is its host. The test run skips this
 * class; `mvn -q test -Dtest=Launcher` runs it. It launches MainActivity as the launcher icon
 * does, plays the system's part and prints what the app shows.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // The manifest's launcher entry; the !! stops the run at once if the package has none.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        // Android hands the new connectivity receiver the current state, and starts the service.
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        // Robolectric records started services without running them, so the service is built from
        // the recorded intent and create and startCommand are called here.
        val service = shadowOf(app).nextStartedService
        Robolectric.buildService(BackgroundService::class.java, service).create().startCommand(0, 1)
        // Runs what the broadcast and the service start posted to the main looper before anything
        // is printed.
        shadowOf(Looper.getMainLooper()).idle()

        val web = shadowOf(activity.webView)
        println("WebView loads ${web.lastLoadedUrl} with headers ${web.lastAdditionalHttpHeaders}")
        println("User agent: ${activity.webView.settings.userAgentString}")
        println("Started: ${service.component?.className}")
        // Walks the view tree from the root layout and lists only what is on screen.
        printVisible(activity.findViewById(R.id.contsinerLayout), "")
    }

    private fun printVisible(view: View, indent: String) {
        // A hidden view is skipped together with all its children.
        if (view.visibility != View.VISIBLE) return
        // Views without an id print with an empty name, since getResourceEntryName would throw for
        // NO_ID.
        val name = if (view.id == View.NO_ID) "" else view.resources.getResourceEntryName(view.id)
        println("$indent${view.javaClass.simpleName} $name")
        if (view is ViewGroup) for (i in 0 until view.childCount) printVisible(view.getChildAt(i), "$indent  ")
    }
}
