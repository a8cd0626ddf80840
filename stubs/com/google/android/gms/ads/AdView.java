/* Stand-in for the Google Mobile Ads SDK, which is not served here: it fills every request. */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

/** A plain view where the banner would be; loadAd answers on the main looper, as the service would. */
public class AdView extends View {

    private AdListener adListener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    /**
     * Always reports a load on the main looper and never fails, unlike the SDK, which fetches over
     * the network and checks that the ad size and unit ID are set.
     */
    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adListener != null) adListener.onAdLoaded();
        });
    }
}
