/*
 * Checks the main menu under Robolectric: its buttons, the click clip played before Play and
 * Scores start selection or score, and Quit. It also checks the sound toggle, which is kept as the
 * first byte of the "config" file and shown as the mute button's image. writeConfig stores one
 * byte straight into the file, so a test can set the muted state without pressing the button.
 */
package com.evnovel.realbike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = InstantMediaPlayer.class)
public class menuTest {

    @Before
    public void setUp() {
        InstantMediaPlayer.install();
    }

    private static int background(Button button) {
        return shadowOf(button.getBackground()).getCreatedFromResId();
    }

    private static void writeConfig(menu activity, int value) throws Exception {
        try (FileOutputStream out = activity.openFileOutput("config", 0)) {
            // OutputStream.write(int) writes only the low eight bits, so 7 becomes one byte of
            // value 7 and values above 255 would wrap.
            out.write(value);
        }
    }

    @Test
    public void opensWithFourButtonsAndSoundOn() {
        menu activity = Robolectric.setupActivity(menu.class);

        assertTrue(activity.findViewById(R.id.ButtonStartSelectStage).isShown());
        assertTrue(activity.findViewById(R.id.ButtonHighScores).isShown());
        assertTrue(activity.findViewById(R.id.ButtonQuit).isShown());
        // With no config file yet, the sound starts on.
        assertEquals(R.drawable.sound_high, background(activity.findViewById(R.id.ButtonSoundMute)));
    }

    @Test
    public void soundButtonFlipsTheConfigByteAndItsImage() throws Exception {
        menu activity = Robolectric.setupActivity(menu.class);
        Button sound = activity.findViewById(R.id.ButtonSoundMute);

        sound.performClick();
        assertEquals(1, firstConfigByte(activity));
        assertEquals(R.drawable.sound_mute, background(sound));
        assertTrue(activity.IsMute());

        sound.performClick();
        assertEquals(0, firstConfigByte(activity));
        assertEquals(R.drawable.sound_high, background(sound));
    }

    @Test
    public void mutedConfigShowsTheMuteImageOnOpening() throws Exception {
        menu first = Robolectric.setupActivity(menu.class);
        // The byte is written through one menu and read by a second one, since the image is chosen
        // when the screen opens.
        writeConfig(first, 7);

        menu activity = Robolectric.setupActivity(menu.class);
        assertEquals(R.drawable.sound_mute, background(activity.findViewById(R.id.ButtonSoundMute)));
        // Any nonzero byte counts as muted, and a press turns the sound back on.
        ((Button) activity.findViewById(R.id.ButtonSoundMute)).performClick();
        assertEquals(0, firstConfigByte(activity));
    }

    @Test
    public void playAndScoresStartTheirScreensAfterTheClickSound() throws Exception {
        menu activity = Robolectric.setupActivity(menu.class);

        activity.findViewById(R.id.ButtonStartSelectStage).performClick();
        assertStarted(activity, selection.class);
        assertEquals(Collections.singletonList(InstantMediaPlayer.clip(R.raw.rollover_6)), InstantMediaPlayer.started);

        activity.findViewById(R.id.ButtonHighScores).performClick();
        assertStarted(activity, score.class);
        assertEquals(2, InstantMediaPlayer.started.size());

        // Written after this menu opened, the muted byte still takes effect, so the mute state is
        // read on each click: both screens start but no clip is added.
        writeConfig(activity, 1);
        activity.findViewById(R.id.ButtonStartSelectStage).performClick();
        assertStarted(activity, selection.class);
        activity.findViewById(R.id.ButtonHighScores).performClick();
        assertStarted(activity, score.class);
        assertEquals(2, InstantMediaPlayer.started.size());
    }

    @Test
    public void quitClosesTheMenu() {
        menu activity = Robolectric.setupActivity(menu.class);

        activity.findViewById(R.id.ButtonQuit).performClick();

        assertTrue(activity.isFinishing());
        // Quit also plays the click clip once before the menu finishes.
        assertEquals(1, InstantMediaPlayer.started.size());
    }

    private static void assertStarted(menu activity, Class<?> screen) {
        // getNextStartedActivity removes the intent it returns, so each call checks the next
        // screen started, in order.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
    }

    private static int firstConfigByte(menu activity) throws Exception {
        try (FileInputStream in = activity.openFileInput("config")) {
            // read returns the first byte as 0 to 255, or -1 if the file is empty.
            return in.read();
        }
    }
}
