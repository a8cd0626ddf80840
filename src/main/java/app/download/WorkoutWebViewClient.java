/*
 * Connects the activity's WebView to its ad, error and navigation handling. Every callback reads
 * and writes fields of the shared MainActivity. onPageStarted, shouldOverrideUrlLoading and
 * onPageFinished cooperate through isLoading and isRetrying, the error callbacks through hasError
 * and refresh, and doUpdateVisitedHistory through historyDepth and initialUrl.
 * shouldInterceptRequest answers requests that match the configured ad pattern with a stub script,
 * and shouldOverrideUrlLoading keeps most links in the WebView, rewrites portal paths and sends
 * Facebook and Google pages to a Custom Tab. The activity's webView, progressBar and adView must
 * be initialized before the callbacks that use them run, or those callbacks throw.
 */
package app.download;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.browser.customtabs.CustomTabsIntent;

import com.prirolin.workoutapp.AdSettings;
import com.prirolin.workoutapp.MainActivity;
import com.prirolin.workoutapp.UserMetaData;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

public final class WorkoutWebViewClient extends WebViewClient {

    /**
     * The activity whose fields hold all navigation, error and ad state shared across these
     * callbacks.
     */
    public final MainActivity activity;
    /**
     * The holder's element is cast to Activity and passed to InterstitialAd.show, so it must hold
     * an Activity by the time an ad is due.
     */
    public final Ref.ObjectRef holder;

    public WorkoutWebViewClient(MainActivity mainActivity, Ref.ObjectRef activityHost) {
        this.activity = mainActivity;
        this.holder = activityHost;
    }

    /**
     * Counts qualifying navigations and shows the stored interstitial when the count reaches the
     * threshold. Nothing happens until both adSettings and userMetaData are loaded, and ad-free
     * users skip the count entirely.
     */
    @Override
    public final void doUpdateVisitedHistory(WebView webView, String visitedUrl, boolean isReload) {
        super.doUpdateVisitedHistory(webView, visitedUrl, isReload);
        MainActivity mainActivity = this.activity;
        if (mainActivity.adSettings != null && mainActivity.userMetaData != null) {
            // An empty initialUrl means no page has been recorded yet, so the current page becomes
            // the baseline and does not itself count toward the threshold.
            if (Intrinsics.areEqual(mainActivity.initialUrl, "")) {
                WebView currentWebView = mainActivity.webView;
                if (currentWebView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("webview");
                    throw null;
                }
                String url = currentWebView.getUrl();
                Intrinsics.checkNotNull(url);
                mainActivity.initialUrl = url;
            }
            AdSettings adSettings = mainActivity.adSettings;
            Intrinsics.checkNotNull(adSettings);
            // A threshold of zero or below turns interstitials off.
            if (adSettings.getInterstitialTriggerThreshold() > 0) {
                UserMetaData userMetaData = mainActivity.userMetaData;
                Intrinsics.checkNotNull(userMetaData);
                if (!userMetaData.getIsAdFree()) {
                    Intrinsics.checkNotNull(webView);
                    String pageUrl = webView.getUrl();
                    Intrinsics.checkNotNull(pageUrl);
                    // The URL is lowercased but homeDomain is matched case-sensitively, so
                    // homeDomain must be lowercase to ever match.
                    String lowerCase = pageUrl.toLowerCase(Locale.ROOT);
                    Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
                    // Show an interstitial after enough new pages on the home domain
                    if (StringsKt.contains(lowerCase, mainActivity.homeDomain, false) && !Intrinsics.areEqual(webView.getUrl(), mainActivity.initialUrl)) {
                        // With a threshold of 3 and baseline page A, visits to home-domain pages
                        // B, C and D raise historyDepth to 1, 2 and 3. At D it resets to 0 and the
                        // ad is shown. A repeat of the baseline URL is not counted.
                        int count = mainActivity.historyDepth + 1;
                        mainActivity.historyDepth = count;
                        AdSettings currentSettings = mainActivity.adSettings;
                        Intrinsics.checkNotNull(currentSettings);
                        if (count >= currentSettings.getInterstitialTriggerThreshold()) {
                            mainActivity.historyDepth = 0;
                            InterstitialAd interstitialAds = mainActivity.interstitialAd;
                            // The counter resets even when no ad is loaded, for example after
                            // onAdFailedToLoad cleared interstitialAd, so a missed ad waits for
                            // another full run of pages.
                            if (interstitialAds != null) {
                                interstitialAds.show((Activity) this.holder.element);
                            }
                        }
                    }
                    // The baseline moves to every page seen here, including pages off the home
                    // domain, so only a change of URL counts and repeated history updates for one
                    // URL do not.
                    String latestUrl = webView.getUrl();
                    Intrinsics.checkNotNull(latestUrl);
                    mainActivity.initialUrl = latestUrl;
                }
            }
        }
    }

    /**
     * Hides the banner on portal pages and settles the loading flags. It then either asks the
     * activity to refresh after an error or schedules the delayed task.
     */
    @Override
    public final void onPageFinished(WebView webView, String url) {
        Intrinsics.checkNotNullParameter(webView, "view");
        Intrinsics.checkNotNullParameter(url, "url");
        super.onPageFinished(webView, url);
        MainActivity mainActivity = this.activity;
        // The lowercased URL is matched against portalPrefix as given, so the prefix must be
        // lowercase to match.
        String lowerCase = url.toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
        if (StringsKt.indexOf(lowerCase, mainActivity.portalPrefix, 0, false) > -1) {
            View adView = mainActivity.adView;
            if (adView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mAdView");
                throw null;
            }
            adView.setVisibility(View.GONE);
        }
        // Net effect of these two checks: a normal finish sets isLoading to true, while a finish
        // with isRetrying set only clears isRetrying and leaves isLoading unchanged.
        boolean retrying = mainActivity.isRetrying;
        if (!retrying) {
            mainActivity.isLoading = true;
        }
        if (!mainActivity.isLoading || retrying) {
            mainActivity.isRetrying = false;
        }
        // hasError was set by onReceivedError or onReceivedHttpError. The WebView is hidden,
        // refresh(true) is called, and the early return skips the delayed task.
        if (mainActivity.hasError) {
            View pageView = mainActivity.webView;
            if (pageView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("webview");
                throw null;
            }
            pageView.setVisibility(View.GONE);
            mainActivity.refresh(true);
            return;
        }
        // Only finishes with no recorded error reach this line; the task is posted to the calling
        // thread's Handler to run 300 ms later.
        new Handler().postDelayed(new DelayedActivityTask(9, mainActivity), 300L);
    }

    /**
     * Each new load clears isLoading and shows the progress bar. shouldOverrideUrlLoading reads
     * isLoading to tell a link followed mid-load from one followed after the page finished.
     */
    @Override
    public final void onPageStarted(WebView webView, String url, Bitmap bitmap) {
        Intrinsics.checkNotNullParameter(webView, "view");
        Intrinsics.checkNotNullParameter(url, "url");
        super.onPageStarted(webView, url, bitmap);
        MainActivity mainActivity = this.activity;
        mainActivity.isLoading = false;
        View view = mainActivity.progressBar;
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("progressBar");
            throw null;
        }
    }

    /**
     * Records the failure for onPageFinished to act on, without refreshing here. The stored
     * lastUrl is the WebView's current URL, not the failing request's URL. This overload is also
     * called for subresource failures, so one failed resource marks the whole page as errored.
     */
    @Override
    public final void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
        Intrinsics.checkNotNullParameter(webResourceError, "error");
        MainActivity mainActivity = this.activity;
        mainActivity.hasError = true;
        Intrinsics.checkNotNull(webView);
        String url = webView.getUrl();
        Intrinsics.checkNotNull(url);
        mainActivity.lastUrl = url;
        mainActivity.lastError = webResourceError;
    }

    /**
     * Unlike onReceivedError, this counts the failure in errorCount and refreshes at once. It also
     * fires for any resource whose response carries an HTTP error status.
     */
    @Override
    public final void onReceivedHttpError(WebView webView, WebResourceRequest webResourceRequest, WebResourceResponse webResourceResponse) {
        Intrinsics.checkNotNullParameter(webResourceResponse, "errorResponse");
        MainActivity mainActivity = this.activity;
        mainActivity.hasError = true;
        Intrinsics.checkNotNull(webView);
        String url = webView.getUrl();
        Intrinsics.checkNotNull(url);
        mainActivity.lastUrl = url;
        mainActivity.errorCount++;
        mainActivity.refresh(true);
    }

    /**
     * WebView calls this off the UI thread for every request, including the main page. Falling
     * through to super returns no response, so the request proceeds normally.
     */
    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
        Intrinsics.checkNotNullParameter(webView, "view");
        Intrinsics.checkNotNullParameter(webResourceRequest, "request");
        String uri = webResourceRequest.getUrl().toString();
        Intrinsics.checkNotNullExpressionValue(uri, "toString(...)");
        MainActivity mainActivity = this.activity;
        if (mainActivity.adSettings != null && mainActivity.adSettings.getAdPattern() != null) {
            AdSettings adSettings = mainActivity.adSettings;
            Intrinsics.checkNotNull(adSettings);
            if (!Intrinsics.areEqual(adSettings.getAdPattern(), "")) {
                AdSettings patternSettings = mainActivity.adSettings;
                Intrinsics.checkNotNull(patternSettings);
                // Requests matching a comma-separated ad pattern get an empty script instead
                for (String pattern : StringsKt.split(patternSettings.getAdPattern(), new String[]{","}, false, 0)) {
                    // The pattern "ads,track," splits into "ads", "track" and "", and the empty
                    // entry is skipped. Entries are not trimmed, so "ads, track" yields " track"
                    // with its leading space. Entries are matched case-sensitively against the
                    // lowercased URL.
                    if (!Intrinsics.areEqual(pattern, "")) {
                        String lowerCase = uri.toLowerCase(Locale.ROOT);
                        Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
                        if (StringsKt.contains(lowerCase, pattern, false)) {
                            Charset forName = Charset.forName("UTF-8");
                            Intrinsics.checkNotNullExpressionValue(forName, "forName(...)");
                            byte[] bytes = "// script blocked".getBytes(forName);
                            Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
                            // Every match gets this JavaScript comment as its body, whatever kind
                            // of resource was requested.
                            return new WebResourceResponse("text/javascript", "UTF-8", new ByteArrayInputStream(bytes));
                        }
                    }
                }
            }
        }
        return super.shouldInterceptRequest(webView, webResourceRequest);
    }

    /**
     * Decides where a link goes: returning true means the WebView does not load the URL itself,
     * and returning false lets it load normally. Facebook and Google are matched anywhere in the
     * lowercased URL, including in query parameters.
     */
    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, String urlNewString) {
        Intrinsics.checkNotNullParameter(webView, "view");
        Intrinsics.checkNotNullParameter(urlNewString, "urlNewString");
        Locale locale = Locale.ROOT;
        String lowerForFacebook = urlNewString.toLowerCase(locale);
        Intrinsics.checkNotNullExpressionValue(lowerForFacebook, "toLowerCase(...)");
        if (!StringsKt.contains(lowerForFacebook, "facebook.com", false)) {
            String lowerForGoogle = urlNewString.toLowerCase(locale);
            Intrinsics.checkNotNullExpressionValue(lowerForGoogle, "toLowerCase(...)");
            if (!StringsKt.contains(lowerForGoogle, "google.com", false)) {
                String lowerForPortal = urlNewString.toLowerCase(locale);
                Intrinsics.checkNotNullExpressionValue(lowerForPortal, "toLowerCase(...)");
                // Rewrite ".../portal/..." paths to the portal subdomain
                if (StringsKt.contains(lowerForPortal, "/portal/", false)) {
                    webView.loadUrl(StringsKt.replace(StringsKt.replace(urlNewString, "/portal/", "/", false), "https://", "https://portal.", false));
                    return true;
                }
                View view = this.activity.progressBar;
                if (view == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("progressBar");
                    throw null;
                }
                view.setVisibility(View.VISIBLE);
                String lowerForLogout = urlNewString.toLowerCase(locale);
                Intrinsics.checkNotNullExpressionValue(lowerForLogout, "toLowerCase(...)");
                // Any URL containing "logout" clears the back history and every cookie before the
                // page loads.
                if (StringsKt.indexOf(lowerForLogout, "logout", 0, false) > -1) {
                    webView.clearHistory();
                    CookieManager.getInstance().removeAllCookie();
                }
                String lowerForAdView = urlNewString.toLowerCase(locale);
                Intrinsics.checkNotNullExpressionValue(lowerForAdView, "toLowerCase(...)");
                if (StringsKt.indexOf(lowerForAdView, this.activity.portalPrefix, 0, false) > -1) {
                    View adView = this.activity.adView;
                    if (adView == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("mAdView");
                        throw null;
                    }
                    adView.setVisibility(View.GONE);
                }
                MainActivity mainActivity = this.activity;
                // isLoading is still false if no onPageFinished has run since the last
                // onPageStarted, so a link followed mid-load is flagged as a retry. onPageFinished
                // then clears isRetrying instead of setting isLoading. Both branches return false
                // so the WebView loads the URL.
                if (!mainActivity.isLoading) {
                    mainActivity.isRetrying = true;
                    mainActivity.isLoading = false;
                    return false;
                }
                ProgressBar progressBar = mainActivity.progressBar;
                if (progressBar == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("progressBar");
                    throw null;
                }
                // Otherwise the progress bar restarts from zero for the new page.
                progressBar.setProgress(0);
                mainActivity.isRetrying = false;
                mainActivity.isLoading = false;
                return false;
            }
        }
        String lowerForTabFacebook = urlNewString.toLowerCase(locale);
        Intrinsics.checkNotNullExpressionValue(lowerForTabFacebook, "toLowerCase(...)");
        if (!StringsKt.contains(lowerForTabFacebook, "facebook.com", false)) {
            String lowerForTabGoogle = urlNewString.toLowerCase(locale);
            Intrinsics.checkNotNullExpressionValue(lowerForTabGoogle, "toLowerCase(...)");
            if (!StringsKt.contains(lowerForTabGoogle, "google.com", false)) {
                return true;
            }
        }
        // Facebook and Google pages open outside the WebView
        CustomTabsIntent tabsIntent = new CustomTabsIntent.Builder().build();
        // The header bundle goes under the Browser.EXTRA_HEADERS key, which browsers that honor it
        // send as HTTP request headers.
        Bundle bundle = new Bundle();
        bundle.putString("X-AccessMode", "WorkoutAppAndroidApk");
        Intent intent = tabsIntent.intent;
        intent.putExtra("com.android.browser.headers", bundle);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The application context is not an Activity, so FLAG_ACTIVITY_NEW_TASK is needed to start
        // the tab from it.
        Context applicationContext = this.activity.getApplicationContext();
        intent.setData(Uri.parse(urlNewString));
        applicationContext.startActivity(intent, tabsIntent.startAnimationBundle);
        return true;
    }
}
