package app.download;

import com.prirolin.workoutapp.MainActivity;

public final class AdDismissCallback extends A0.c_2 {

    public final MainActivity activity;

    public AdDismissCallback(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    /**
     * isActive is set before updateAdVisibility runs, so that call already sees the activity as
     * active.
     */
    @Override
    public final void i() {
        this.activity.isActive = true;
        MainActivity.updateAdVisibility(this.activity);
    }
}
