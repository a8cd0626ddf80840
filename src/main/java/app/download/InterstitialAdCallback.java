package app.download;

import A0.j_2;

import H0.K_2;
import H0.s_2;

import android.os.RemoteException;

import com.prirolin.workoutapp.MainActivity;
import com.google.android.gms.internal.ads.Ba;

import kotlin.jvm.internal.Intrinsics;

/**
 * Keeps the activity's interstitialAd in step with load results, so doUpdateVisitedHistory only
 * shows an ad that is actually held.
 */
public final class InterstitialAdCallback extends M0.b_2 {

    public final MainActivity activity;

    public InterstitialAdCallback(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void b(j_2 error) {
        // Clearing the ad means the next threshold hit shows nothing until a new ad arrives.
        this.activity.interstitialAd = null;
    }

    @Override
    public final void d(Object obj) {
        M0.a_2 interstitialAds = (M0.a_2) obj;
        Intrinsics.checkNotNullParameter(interstitialAds, "interstitialAds");
        MainActivity mainActivity = this.activity;
        // The ad is stored before the remote call, so it stays held even if attaching the content
        // callback fails and is only logged.
        mainActivity.interstitialAd = interstitialAds;
        com.google.ads.mediation.d contentCallback = new com.google.ads.mediation.d(mainActivity);
        Ba ba = (Ba) interstitialAds;
        try {
            if (false) {
                throw (RemoteException) null;
            }
            K_2 remote = ba.c;
            if (remote != null) {
                remote.D2(new s_2(contentCallback));
            }
        } catch (RemoteException e) {
            L0.j_2.k("#007 Could not call remote method.", e);
        }
    }
}
