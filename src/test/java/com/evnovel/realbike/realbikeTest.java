/*
 * Rides stage 1 on the canvas surface shadow. start reaches realbike through custom's Go, replaces
 * the Distance extra, and runs the surface callbacks so frames are drawn. Tests press the gear and
 * food buttons, set the mental slider by a touch, and step the clock. They then read a frame's
 * drawn texts or the biker's fields, and check the files written once the finish screen is
 * touched. The render thread is stopped and joined after each test that started it.
 */
package com.evnovel.realbike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/**
 * Stage 1 as custom's Go starts it. The app's classes are instrumented so that their clock is
 * Robolectric's, which the rides advance 10 ms at a time, a frame at least between steps.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {InstantMediaPlayer.class, CanvasSurfaceView.class},
        instrumentedPackages = "com.evnovel.realbike")
public class realbikeTest {

    private ActivityController<realbike> controller;
    private realbike activity;
    private RenderView view;

    @Before
    public void setUp() {
        InstantMediaPlayer.install();
    }

    @After
    public void stopRendering() throws InterruptedException {
        if (view != null) {
            view.getThread().setRunning(false);
            view.getThread().join();
        }
    }

    private void start(int distance) {
        custom setup = Robolectric.buildActivity(custom.class,
                new Intent().putExtra("StageNumber", "1")).setup().get();
        setup.findViewById(R.id.ButtonGo).performClick();
        Intent intent = shadowOf(setup).getNextStartedActivity();
        // Replacing Go's Distance lets a test choose the saved distance without writing a player
        // file.
        intent.putExtra("Distance", distance);
        controller = Robolectric.buildActivity(realbike.class, intent).setup();
        activity = controller.get();
        view = activity.findViewById(R.id.render);
        CanvasSurfaceView.showSurface(view);
    }

    private void touch(android.view.View target, float x) {
        long now = SystemClock.uptimeMillis();
        target.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 1, 0));
    }

    private void click(int button, int times) {
        for (int i = 0; i < times; i++) {
            activity.findViewById(button).performClick();
        }
    }

    /** Advances the clock 10 ms a step and lets the render thread draw a frame after each. */
    private static void steps(int count) {
        for (int i = 0; i < count; i++) {
            // The count is read before the clock moves, so the wait ends only on a frame begun
            // after the 10 ms advance.
            int frame = CanvasSurfaceView.frames.get();
            ShadowSystemClock.advanceBy(10, TimeUnit.MILLISECONDS);
            CanvasSurfaceView.awaitFrame(frame + 1);
        }
    }

    private void pedalAtSevenTenths() {
        MentalSlider slider = activity.findViewById(R.id.mentalslider);
        // The x leaves 2 pixels at each end of the width. The assertion pins the touch to progress
        // 294, so any change to the slider's mapping fails here first.
        touch(slider, 2 + 0.7f * (slider.getWidth() - 4));
        assertEquals(294, slider.getProgress());
    }

    /** Small chainring, biggest sprocket, seven tenths of the slider, until the line. */
    private String ride() throws InterruptedException {
        click(R.id.ButtonPlateau, 1);
        click(R.id.ButtonPignonDown, 5);
        pedalAtSevenTenths();
        // 100000 steps are 1000 s on the clock.
        for (int steps = 0; !view.mBiker.flag_end_stage; steps++) {
            assertTrue("still riding after " + steps + " steps", steps < 100000);
            steps(1);
        }
        // Taken after the end flag is seen, this frame shows the finish screen's texts.
        String finish = CanvasSurfaceView.nextFrame();
        stopRendering();
        return finish;
    }

    private String read(String name) throws Exception {
        try (FileInputStream in = activity.openFileInput(name)) {
            return new String(in.readAllBytes(), StandardCharsets.US_ASCII);
        }
    }

    @Test
    public void stageOneRiddenToTheEndSavesTimeAndDistance() throws Exception {
        start(0);
        String finish = ride();

        double time = view.mBiker.time_end;
        int distance = view.GetDistanceStage();
        assertEquals(15, distance);
        // Example: a time of 360000 ms gives 1500 / 360000 * 3600 = 15.0, which the shown average
        // must match within 0.2.
        assertEquals(1500 / time * 3600, view.mBiker.average_speed_end, 0.2);
        assertTrue(finish, finish.contains("Average speed " + view.mBiker.average_speed_end + " km/h"));
        // Minutes, seconds and hundredths come from milliseconds: 65432 gives 1'05.43.
        assertTrue(finish, finish.contains(String.format("Time %d'%02d.%02d",
                (int) time / 60000, (int) time / 1000 % 60, (int) time / 10 % 100)));
        // Seven tenths of the slider's range drive the heart well out of its resting zone.
        assertTrue(view.mBiker.FCcurrent > 170);

        touch(activity.getWindow().getDecorView(), 10);

        // Stage 1's record is the time and level 2, the level the new total of 15 gives.
        assertEquals(time + "#2#", read("datastage1").trim());
        assertEquals(distance + "#" + distance * 14 + "#", read("player"));
        assertTrue(activity.isFinishing());
        custom next = Robolectric.buildActivity(custom.class, new Intent().putExtra("StageNumber", "1")).setup().get();
        assertEquals("remaining points: 2", ((TextView) next.findViewById(R.id.TextViewPoints)).getText().toString());
    }

    @Test
    public void slowerRideKeepsTheBetterTimeAndLiteModeCapsTheDistance() throws Exception {
        // Starting at 50, the ride adds 15 for 65, which lite mode cuts to 60, written as 60#840#.
        start(50);
        // A saved best of 100000 ms at level 4 that this ride does not beat, so the file must stay
        // as it is, level included.
        try (FileOutputStream out = activity.openFileOutput("datastage1", 0)) {
            out.write("100000.0#4#".getBytes());
        }
        ride();

        touch(activity.getWindow().getDecorView(), 10);

        assertEquals("100000.0#4#", read("datastage1"));
        assertEquals("60#840#", read("player"));
    }

    @Test
    public void waterStoreRunsDryAtZero() {
        start(0);
        pedalAtSevenTenths();
        // Late in a long ride: the heart well above 120 bpm and the water nearly gone.
        view.mBiker.FCcurrent = 185;
        view.mBiker.energie_water = 0.01;
        // 150 steps are 1.5 s on the clock; the zero delta asks for exactly zero, not below it.
        steps(150);
        assertEquals(0, view.mBiker.energie_water, 0);
    }

    @Test
    public void rideGoesOnAfterAPauseThatKeepsTheSurface() {
        start(0);
        pedalAtSevenTenths();
        steps(100);

        controller.pause();
        ShadowSystemClock.advanceBy(60, TimeUnit.SECONDS);
        controller.resume();
        steps(100);

        // The clock shows the two seconds ridden, not the minute away.
        String frame = CanvasSurfaceView.nextFrame();
        // (?s) lets .* cross lines, so the frame must hold a line of exactly 0'01 or 0'02 followed
        // by hundredths.
        assertTrue(frame, frame.matches("(?s).*\\n0'0[12]\\.\\d\\d\\n.*"));
    }

    @Test
    public void foodButtonsCountDownAndFeedTheRider() {
        start(0);
        InstantMediaPlayer.started.clear();
        Button water = activity.findViewById(R.id.ButtonWater);
        Button sugar = activity.findViewById(R.id.ButtonSugar);
        Button boost = activity.findViewById(R.id.ButtonBoost);
        assertEquals("2 1 2", water.getText() + " " + sugar.getText() + " " + boost.getText());

        // Each count stops at 0: three water presses on two, two sugar presses on one.
        click(R.id.ButtonWater, 3);
        click(R.id.ButtonSugar, 2);
        click(R.id.ButtonBoost, 1);

        assertEquals("0 0 1", water.getText() + " " + sugar.getText() + " " + boost.getText());
        assertEquals(50, view.mBiker.quantite_new_nrj_water, 0);
        assertEquals(75, view.mBiker.quantite_new_nrj_sugar, 0);
        assertEquals(75, view.mBiker.quantite_new_nrj_boost, 0);
        // All six presses play the click, those on an empty count too.
        assertEquals(6, InstantMediaPlayer.started.size());
    }

    @Test
    public void gearButtonsMoveWithinTheirEnds() {
        start(0);
        assertTrue(CanvasSurfaceView.nextFrame().contains("GEAR RATIO 50x16"));

        // Six presses up from 16 stop at 12, the smallest sprocket.
        click(R.id.ButtonPignonUp, 6);
        assertTrue(CanvasSurfaceView.nextFrame().contains("GEAR RATIO 50x12"));

        // The chainring button swaps 50 for 34, and twelve presses down stop at 27.
        click(R.id.ButtonPlateau, 1);
        click(R.id.ButtonPignonDown, 12);
        assertTrue(CanvasSurfaceView.nextFrame().contains("GEAR RATIO 34x27"));

        click(R.id.ButtonPlateau, 1);
        click(R.id.ButtonPignonUp, 1);
        // A second chainring press goes back to 50, and the sprocket, still at 27, moves one up to
        // 24.
        assertTrue(CanvasSurfaceView.nextFrame().contains("GEAR RATIO 50x24"));
    }
}
