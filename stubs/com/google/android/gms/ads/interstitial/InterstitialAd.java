/* Stand-in for the Google Mobile Ads SDK, which is not served here: it fills every request. */
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;

/** Loads at once; show() reports the ad shown and then dismissed, each on the main looper. */
public class InterstitialAd {

    private FullScreenContentCallback callback;

    public static void load(Context context, String adUnitId, AdRequest request,
                            InterstitialAdLoadCallback loadCallback) {
        // Always succeeds and ignores the unit ID and request; the SDK may fail to load.
        new Handler(Looper.getMainLooper()).post(() -> loadCallback.onAdLoaded(new InterstitialAd()));
    }

    public void setFullScreenContentCallback(FullScreenContentCallback contentCallback) {
        callback = contentCallback;
    }

    /**
     * Nothing is drawn, and the dismissal follows at once, unlike the SDK, which waits for the
     * user to close the ad.
     */
    public void show(Activity activity) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            if (callback != null) callback.onAdShowedFullScreenContent();
        });
        handler.post(() -> {
            if (callback != null) callback.onAdDismissedFullScreenContent();
        });
    }
}
