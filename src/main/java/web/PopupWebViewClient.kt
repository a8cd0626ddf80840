/*
 * Chooses by kind how a WebView opened by the page handles navigation; kind 2 sends every URL out
 * as an ACTION_VIEW intent instead of loading it.
 */
package web

import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import android.webkit.WebViewClient

import com.prirolin.workoutapp.MainActivity

// The WebViewClient for a kind of WebView the page opens
class PopupWebViewClient(private val kind: Int, private val activity: MainActivity) : WebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        when (kind) {
            2 -> {
                // A window the page opened (window.open, target=_blank) shows its URL in the browser.
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                return true
            }
        }
        // Other kinds get WebView's default answer, false, so the view loads the URL itself.
        return super.shouldOverrideUrlLoading(view, url)
    }
}
