package app.download;

import com.google.android.gms.ads.AdListener;
import com.prirolin.workoutapp.MainActivity;

public final class AdDismissCallback extends AdListener {

    public final MainActivity activity;

    public AdDismissCallback(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    /**
     * isActive is set before updateAdVisibility runs, so that call already sees the activity as
     * active.
     */
    @Override
    public final void onAdLoaded() {
        this.activity.isActive = true;
        MainActivity.updateAdVisibility(this.activity);
    }
}
