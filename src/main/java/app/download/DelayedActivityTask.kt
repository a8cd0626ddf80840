/*
 * A Runnable that carries a kind code and an owner object, for work posted to run later; only kind
 * 9 does anything, and it treats the owner as MainActivity.
 */
package app.download

import android.view.View

import com.prirolin.workoutapp.MainActivity

// Runs one of the activity's delayed tasks, chosen by kind
class DelayedActivityTask(@JvmField val kind: Int, @JvmField val owner: Any) : Runnable {
    override fun run() {
        // Any kind other than 9 falls through and does nothing.
        when (kind) {
            9 -> {
                // A page finished without error: the load ends on screen and the banner follows it.
                val activity = owner as MainActivity
                activity.progressBar.visibility = View.GONE
                activity.webView.visibility = View.VISIBLE
                MainActivity.updateAdVisibility(activity)
            }
        }
    }
}
