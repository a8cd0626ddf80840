/*
 * Stores the outcome of an interstitial ad load on the activity, where WorkoutWebViewClient later
 * reads it to show the ad. A failed load clears interstitialAd so that no stale ad is shown. A
 * successful load stores the ad, replacing any earlier one, and attaches an
 * InterstitialContentCallback bound to the same activity.
 */
package app.download;

import android.os.RemoteException;
import android.util.Log;

import com.prirolin.workoutapp.MainActivity;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import kotlin.jvm.internal.Intrinsics;

public final class InterstitialAdCallback extends InterstitialAdLoadCallback {

    public final MainActivity activity;

    public InterstitialAdCallback(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onAdFailedToLoad(LoadAdError error) {
        this.activity.interstitialAd = null;
    }

    @Override
    public final void onAdLoaded(InterstitialAd interstitialAds) {
        Intrinsics.checkNotNullParameter(interstitialAds, "interstitialAds");
        MainActivity mainActivity = this.activity;
        mainActivity.interstitialAd = interstitialAds;
        InterstitialContentCallback contentCallback = new InterstitialContentCallback(mainActivity);
        try {
            if (false) {
                throw (RemoteException) null;
            }
            interstitialAds.setFullScreenContentCallback(contentCallback);
        } catch (RemoteException e) {
            Log.w("Ads", "#007 Could not call remote method.", e);
        }
    }
}
