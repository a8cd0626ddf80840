/*
 * A dismissed interstitial and one that fails to show both go through loadNext, so the activity
 * gets a replacement either way, delivered to InterstitialAdCallback.
 */
package app.download;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.prirolin.workoutapp.MainActivity;

/**
 * An interstitial is shown once: when it is gone, the next one is loaded the way
 * MainActivity.onCreate loads the first.
 */
public final class InterstitialContentCallback extends FullScreenContentCallback {

    public final MainActivity activity;

    public InterstitialContentCallback(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onAdDismissedFullScreenContent() {
        loadNext();
    }

    @Override
    public final void onAdFailedToShowFullScreenContent(AdError adError) {
        loadNext();
    }

    private void loadNext() {
        // Clearing the field first means the ad just used is never offered again; until the new
        // load answers, the activity has no interstitial to show.
        this.activity.interstitialAd = null;
        InterstitialAd.load(this.activity, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX",
            new AdRequest.Builder().build(), new InterstitialAdCallback(this.activity));
    }
}
