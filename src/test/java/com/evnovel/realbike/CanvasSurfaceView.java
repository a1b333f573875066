package com.evnovel.realbike;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The display's part under Robolectric: the surface holder hands out a Canvas on a landscape
 * bitmap, where Robolectric's own holder hands out none. Each frame gets a new bitmap, as
 * Robolectric's bitmaps keep a growing record of what was drawn on them.
 */
@Implements(SurfaceView.class)
public class CanvasSurfaceView extends ShadowSurfaceView {

    static final int WIDTH = 400;
    static final int HEIGHT = 240;

    /** Frames begun on any surface, so a test can let the render thread draw between steps. */
    static final AtomicInteger frames = new AtomicInteger();
    private static volatile Canvas posted;

    private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
        @Override
        public Canvas lockCanvas(Rect dirty) {
            frames.incrementAndGet();
            return new Canvas(Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            posted = canvas;
        }
    };

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    /** What the system does once the view is on screen: the surface is created, then sized. */
    static void showSurface(SurfaceView view) {
        FakeSurfaceHolder holder = (FakeSurfaceHolder) view.getHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 0, WIDTH, HEIGHT);
        }
    }

    /** Waits for a frame begun after this call, and returns the texts that it drew. */
    static String nextFrame() {
        awaitFrame(frames.get() + 2);
        ShadowLegacyCanvas canvas = Shadow.extract(posted);
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < canvas.getTextHistoryCount(); i++) {
            texts.append(canvas.getDrawnTextEvent(i).text).append('\n');
        }
        return texts.toString();
    }

    static void awaitFrame(int frame) {
        while (frames.get() < frame) {
            Thread.onSpinWait();
        }
    }
}
