/*
 * Starts playback as soon as a MediaPlayer finishes preparing.
 */
package app.download;

import android.media.MediaPlayer;

import kotlin.jvm.internal.Ref;

public final class MediaPlayerStarter implements MediaPlayer.OnPreparedListener {

    /**
     * The player is read from this shared holder rather than from the callback argument, so the
     * holder's element must be a MediaPlayer by then or the cast fails.
     */
    public final Ref.ObjectRef holder;

    public MediaPlayerStarter(Ref.ObjectRef playerHolder) {
        this.holder = playerHolder;
    }

    @Override
    public final void onPrepared(MediaPlayer mediaPlayer) {
        ((MediaPlayer) this.holder.element).start();
    }
}
