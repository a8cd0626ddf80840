/*
 * Turns WebView downloads of blob URLs into a fetch inside the page. onDownloadStart injects
 * JavaScript that reads the blob with XMLHttpRequest, converts it to a data URL with FileReader,
 * and passes it to the page's Android bridge together with the name stored in localStorage under
 * LastDownload. Other URLs only log a console message.
 */
package app.download;

import android.webkit.DownloadListener;
import android.webkit.WebView;

import com.prirolin.workoutapp.MainActivity;

import kotlin.jvm.internal.Intrinsics;

public final class BlobDownloadListener implements DownloadListener {

    public final MainActivity activity;

    public BlobDownloadListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        WebView webView = this.activity.webView;
        if (webView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("webview");
            throw null;
        }
        // Backslashes are doubled before quotes are escaped so the URL stays inside its
        // single-quoted JavaScript string; the other order would also double the backslash that
        // each quote escape adds.
        Intrinsics.checkNotNull(url);
        // Blob URLs are fetched inside the page and handed to the JS bridge as base64 data
        webView.loadUrl(url.startsWith("blob") ? "javascript: var xhr = new XMLHttpRequest();xhr.open('GET', '" + url.replace("\\", "\\\\").replace("'", "\\'") + "', true);xhr.setRequestHeader('Content-type','application/blob');xhr.responseType = 'blob';xhr.onload = function(e) {    if (this.status == 200) {        var blobblob = this.response;        var reader = new FileReader();        reader.readAsDataURL(blobblob);        reader.onloadend = function() {            base64data = reader.result;            fileName = JSON.parse(localStorage.getItem('LastDownload'));            Android.getBase64FromBlobData(base64data, fileName);        }    }};xhr.send();" : "javascript: console.log('It is not a Blob URL');");
    }
}
