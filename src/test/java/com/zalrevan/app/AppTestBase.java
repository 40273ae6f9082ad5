/*
 * Shared set-up for the Robolectric UI tests: before each test a BackendStub HTTP server starts on
 * the port of the URL in the zalrevan.backend.url system property, serving stubs/voices, and after
 * each test it stops. Subclasses call launch to build MainActivity through its full start-up and
 * keep both the activity and its VoiceView, then drive the view with synthetic touches and read
 * its drawn pixels. Each touch idles the main looper, so the work it posts has run before the next
 * assertion.
 */
package com.zalrevan.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.sun.net.httpserver.HttpServer;
import com.zalrevan.stub.BackendStub;

import java.net.URI;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * What the host and the person do in the tests: the backend stand-in runs, MainActivity is
 * launched in a 390-pixel-wide window, and VoiceView gets touches in its own layout units.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w390dp-h844dp")
public abstract class AppTestBase {
    protected HttpServer backend;
    protected MainActivity activity;
    protected VoiceView view;

    @Before
    public void startBackend() throws Exception {
        backend = BackendStub.start(URI.create(System.getProperty("zalrevan.backend.url")).getPort(), Path.of("stubs/voices"));
    }

    @After
    public void stopBackend() {
        // The null check keeps a failed start from adding a second error in teardown.
        if (backend != null) backend.stop(0);
    }

    protected ActivityController<MainActivity> launch() {
        return launch(null);
    }

    protected ActivityController<MainActivity> launch(Intent intent) {
        // setup() takes the activity through create, start and resume until it is visible, so the
        // view is laid out before any touch.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        // The VoiceView is the content frame's only child, where setContentView placed it.
        view = (VoiceView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return controller;
    }

    /** Lets the main looper run until the condition holds, for at most ten seconds. */
    protected static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms and returns false on timeout instead of failing, so the caller makes
        // the assertion.
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return false;
    }

    protected void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Coordinates are in view pixels, with no meta state.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        // Runs whatever the touch posted before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    protected void drag(float x1, float y1, float x2, float y2) {
        drag(x1, y1, x2, y2, 4);
    }

    protected void drag(float x1, float y1, float x2, float y2, int steps) {
        touch(MotionEvent.ACTION_DOWN, x1, y1);
        // E.g. drag(190, 194, 276, 194) with 4 steps moves through x = 211.5, 233, 254.5 and 276.
        for (int step = 1; step <= steps; step++) {
            touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * step / steps, y1 + (y2 - y1) * step / steps);
        }
        touch(MotionEvent.ACTION_UP, x2, y2);
    }

    protected Bitmap screen() {
        // Redraws the whole view on every call, so each pixel read reflects the current state.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The colour that VoiceView draws at a point of the window. */
    protected int pixel(float x, float y) {
        return screen().getPixel(Math.round(x), Math.round(y));
    }
}
