/*
 * Keeps the pending-reload flag on MainActivity and calls refresh(false) whenever a load is due.
 */
package receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager

import com.prirolin.workoutapp.MainActivity

/**
 * Android hands a newly registered receiver the current connectivity broadcast: that first call
 * starts the first load. Later a lost network asks for a reload, done once it is back.
 */
class ConnectivityReceiver(private val activity: MainActivity) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // While isNewSession holds, every broadcast refreshes without looking at the network.
        if (activity.isNewSession) {
            activity.refresh(false)
            return
        }
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Missing network info also counts as offline; a later broadcast that finds a connection
        // while the flag is set reloads once and clears the flag.
        if (cm.activeNetworkInfo?.isConnected != true) {
            activity.isReloadRequested = true
        }
        else if (activity.isReloadRequested) {
            activity.isReloadRequested = false
            activity.refresh(false)
        }
    }
}
