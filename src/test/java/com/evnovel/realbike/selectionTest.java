/*
 * Checks the stage-selection screen: the gallery's nine tiles and their images, and the first two
 * tiles starting custom with their stage number as a string. Later tiles show a toast instead in
 * lite mode. tap asks the adapter for a new view of the tile and clicks it with the position also
 * given as the row id.
 */
package com.evnovel.realbike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Gallery;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = InstantMediaPlayer.class)
public class selectionTest {

    @Before
    public void setUp() {
        InstantMediaPlayer.install();
    }

    private static void tap(Gallery gallery, int position) {
        gallery.performItemClick(gallery.getAdapter().getView(position, null, gallery), position, position);
    }

    @Test
    public void galleryShowsTheNineStageTiles() {
        selection activity = Robolectric.setupActivity(selection.class);
        Gallery gallery = activity.findViewById(R.id.gallery);

        assertEquals(9, gallery.getAdapter().getCount());
        for (int position = 0; position < 9; position++) {
            ImageView tile = (ImageView) gallery.getAdapter().getView(position, null, gallery);
            // The tile images are expected to be nine consecutive drawable ids starting at
            // menustage1_en.
            assertEquals(R.drawable.menustage1_en + position, shadowOf(tile.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void firstStageTileOpensCustomAndCloses() {
        selection activity = Robolectric.setupActivity(selection.class);

        tap(activity.findViewById(R.id.gallery), 0);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(custom.class.getName(), next.getComponent().getClassName());
        assertEquals("1", next.getStringExtra("StageNumber"));
        // selection closes itself after starting custom, and the tap plays one click clip.
        assertTrue(activity.isFinishing());
        assertEquals(1, InstantMediaPlayer.started.size());
    }

    @Test
    public void secondStageOpensAndTheOthersAreLocked() {
        selection activity = Robolectric.setupActivity(selection.class);
        Gallery gallery = activity.findViewById(R.id.gallery);

        tap(gallery, 1);
        assertEquals("2", shadowOf(activity).getNextStartedActivity().getStringExtra("StageNumber"));

        // A new screen is set up for the locked tiles.
        activity = Robolectric.setupActivity(selection.class);
        tap(activity.findViewById(R.id.gallery), 2);
        tap(activity.findViewById(R.id.gallery), 8);
        // Neither locked tile starts anything; each shows the same toast, hence two toasts, and
        // the screen stays open.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("Available in Full Version", ShadowToast.getTextOfLatestToast());
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(activity.isFinishing());
    }
}
