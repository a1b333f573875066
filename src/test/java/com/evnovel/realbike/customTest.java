/*
 * Drives the stage-setup screen custom the way a player reaches it, through the selection
 * gallery's first tile, after optionally writing the "player" file that holds the saved distance.
 * The player file is written before selection opens, so custom finds it when it is set up. The
 * tests read the remaining-points label and the drawable each stat bar's background was built
 * from. With these they check how the saved distance sets the points, how the plus and minus
 * buttons move points between stats, and what Go hands to realbike.
 */
package com.evnovel.realbike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Gallery;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = InstantMediaPlayer.class)
public class customTest {

    @Before
    public void setUp() {
        // The started-clip list is static, so it is cleared here before each test, and the two raw
        // clips are registered so MediaPlayer.create finds them.
        InstantMediaPlayer.install();
    }

    /** Opens custom as the game does: from the selection gallery's first tile. */
    private static custom openFromSelection(String player) throws Exception {
        if (player != null) {
            try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("player", 0)) {
                out.write(player.getBytes());
            }
        }
        selection gallery = Robolectric.setupActivity(selection.class);
        Gallery g = gallery.findViewById(R.id.gallery);
        // Clicking tile 0 makes selection start custom with StageNumber "1". That intent is taken
        // from the shadow and used to build custom, so custom sees the same extras.
        g.performItemClick(g.getAdapter().getView(0, null, g), 0, 0);
        Intent intent = shadowOf(gallery).getNextStartedActivity();
        return Robolectric.buildActivity(custom.class, intent).setup().get();
    }

    private static String points(Activity activity) {
        return ((TextView) activity.findViewById(R.id.TextViewPoints)).getText().toString();
    }

    private static int bar(Activity activity, int id) {
        // The resource id the background was created from tells which progress_custom_N image, and
        // so which level, the bar shows.
        return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
    }

    @Test
    public void savedDistanceGivesPointsThatTheStatsShare() throws Exception {
        // A distance of 15 puts the rider at level 2, hence two points; the toast further down
        // names level 3 as the next one.
        custom activity = openFromSelection("15#210#");
        assertEquals("remaining points: 2", points(activity));

        activity.findViewById(R.id.ButtonPlusForce).performClick();
        // The click's player is released once its sound has played.
        assertEquals(ShadowMediaPlayer.State.END, InstantMediaPlayer.last.getState());
        activity.findViewById(R.id.ButtonPlusVelocity).performClick();
        assertEquals("remaining points: 0", points(activity));
        assertEquals(R.drawable.progress_custom_1, bar(activity, R.id.LinearLayoutForce));
        assertNull(ShadowToast.getLatestToast());

        activity.findViewById(R.id.ButtonPlusEndurance).performClick();
        assertEquals("Next point at level 3.\n\nLite version limited to level 5.", ShadowToast.getTextOfLatestToast());
        assertEquals("remaining points: 0", points(activity));
        assertEquals(R.drawable.progress_custom_0, bar(activity, R.id.LinearLayoutEndurance));

        // Velocity holds one point, so the second minus has nothing to take back and the points
        // rise by one only.
        activity.findViewById(R.id.ButtonMinusVelocity).performClick();
        activity.findViewById(R.id.ButtonMinusVelocity).performClick();
        assertEquals("remaining points: 1", points(activity));
        activity.findViewById(R.id.ButtonPlusForce).performClick();
        assertEquals(R.drawable.progress_custom_2, bar(activity, R.id.LinearLayoutForce));
        assertEquals("remaining points: 0", points(activity));
    }

    @Test
    public void missingOrForgedPlayerFileCountsAsNoDistance() throws Exception {
        assertEquals("remaining points: 1", points(openFromSelection(null)));
        // The second field must be fourteen times the distance, as realbike writes it: 15 and 999
        // don't match and count as no file, while 60 and 840 do.
        assertEquals("remaining points: 1", points(openFromSelection("15#999#")));
        // The level, and so the points, stop at 5 in lite mode.
        assertEquals("remaining points: 5", points(openFromSelection("60#840#")));
    }

    @Test
    public void goHandsTheRiderToTheStage() throws Exception {
        custom activity = openFromSelection("15#210#");
        activity.findViewById(R.id.ButtonPlusForce).performClick();
        activity.findViewById(R.id.ButtonPlusEndurance).performClick();

        activity.findViewById(R.id.ButtonGo).performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(realbike.class.getName(), next.getComponent().getClassName());
        // The stage number stays the string selection passed, while the stats and distance travel
        // as ints, where -1 would mean a missing extra.
        assertEquals("1", next.getStringExtra("StageNumber"));
        assertEquals(1, next.getIntExtra("Force", -1));
        assertEquals(0, next.getIntExtra("Velocity", -1));
        assertEquals(1, next.getIntExtra("Endurance", -1));
        assertEquals(15, next.getIntExtra("Distance", -1));
        assertTrue(activity.isFinishing());
    }
}
