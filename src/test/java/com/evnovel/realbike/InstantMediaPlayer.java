package com.evnovel.realbike;

import android.media.MediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/**
 * The sound device's part under Robolectric: a clip ends as soon as it starts, so the screens'
 * wait-for-the-clip loops return, and each started clip is noted.
 */
@Implements(MediaPlayer.class)
public class InstantMediaPlayer extends ShadowMediaPlayer {

    static final List<DataSource> started = new ArrayList<>();
    /** The player that started the latest clip, so a test can see that the screen let it go. */
    static InstantMediaPlayer last;

    /** Lets MediaPlayer.create find the app's raw sounds and forgets earlier clips. */
    static void install() {
        started.clear();
        addMediaInfo(clip(R.raw.rollover_6), new MediaInfo(100, 0));
        addMediaInfo(clip(R.raw.button_click_v2), new MediaInfo(100, 0));
    }

    static DataSource clip(int rawId) {
        return DataSource.toDataSource("android.resource://com.evnovel.realbike/" + rawId);
    }

    @Implementation
    @Override
    protected void start() {
        super.start();
        setState(State.PLAYBACK_COMPLETED);
        started.add(getDataSource());
        last = this;
    }
}
