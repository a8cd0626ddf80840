/*
 * The completion callback has an empty body, so the initialization status is never read.
 */
package web

import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener

// Ads are requested right after initialize, so nothing waits for its completion.
class InitializationListener : OnInitializationCompleteListener {
    override fun onInitializationComplete(status: InitializationStatus) {
    }
}
