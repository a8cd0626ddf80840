/*
 * Feeds the banner's load event into MainActivity: the listener records that a banner has arrived,
 * and updateAdVisibility then decides from that flag and the activity's other state whether the
 * banner is shown.
 */
package app.download;

import com.google.android.gms.ads.AdListener;
import com.prirolin.workoutapp.MainActivity;

public final class BannerAdListener extends AdListener {

    public final MainActivity activity;

    public BannerAdListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    /**
     * isBannerLoaded is set before updateAdVisibility runs, so that call already sees the banner as
     * loaded.
     */
    @Override
    public final void onAdLoaded() {
        this.activity.isBannerLoaded = true;
        MainActivity.updateAdVisibility(this.activity);
    }
}
