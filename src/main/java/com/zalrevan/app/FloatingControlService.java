/*
 * Keeps a round, draggable button floating over other apps while the service runs. onCreate builds
 * the view and its window LayoutParams, and the touch listener shares that layout object, editing
 * its x and y in place and pushing each change to the window manager. A drag moves the button, and
 * a tap without movement opens MainActivity with the voice-panel extra set. The service stops
 * itself when overlay permission is missing or the window cannot be added, and onDestroy removes
 * the view.
 */
package com.zalrevan.app;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

public final class FloatingControlService extends Service {
    private WindowManager windowManager;
    private View bubble;
    private WindowManager.LayoutParams layout;

    @Override
    public void onCreate() {
        super.onCreate();
        // Without overlay permission addView would fail, so stop early; windowManager and bubble
        // stay null, which onDestroy checks.
        if (!Settings.canDrawOverlays(this)) {
            stopSelf();
            return;
        }
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        TextView control = new TextView(this);
        control.setText("音\n变");
        control.setTextColor(Color.WHITE);
        control.setTextSize(14);
        control.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        control.setGravity(Gravity.CENTER);
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        background.setColor(0xEE6D5DF5);
        background.setStroke(2, Color.WHITE);
        control.setBackground(background);
        control.setElevation(8f);

        // TYPE_APPLICATION_OVERLAY is required from API 26; older releases use TYPE_PHONE.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY :
                WindowManager.LayoutParams.TYPE_PHONE;
        // A 56dp square window; FLAG_NOT_FOCUSABLE lets key input keep going to the app
        // underneath.
        layout = new WindowManager.LayoutParams(
                dp(56), dp(56), type,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        // With TOP|END, x is the offset from the right edge and y from the top, so the button
        // starts 14dp in from the right and 220dp down.
        layout.gravity = Gravity.TOP | Gravity.END;
        layout.x = dp(14);
        layout.y = dp(220);

        control.setOnTouchListener(new View.OnTouchListener() {
            private int startX;
            private int startY;
            private float downX;
            private float downY;
            private boolean moved;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    downX = event.getRawX();
                    downY = event.getRawY();
                    // The window position at touch-down is stored so each move applies the total
                    // finger delta to it rather than accumulating steps.
                    startX = layout.x;
                    startY = layout.y;
                    moved = false;
                    return true;
                }
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    // With END gravity, x is measured from the right edge, so horizontal movement is inverted.
                    int dx = Math.round(downX - event.getRawX());
                    int dy = Math.round(event.getRawY() - downY);
                    // Tap threshold: at density 2, 6dp is 12px, so a drift of 5px right and 5px
                    // down (sum 10) still counts as a tap; once set, moved stays true until the
                    // next touch-down.
                    if (Math.abs(dx) + Math.abs(dy) > dp(6)) moved = true;
                    // Clamped at zero so the button cannot pass the right or top edge.
                    layout.x = Math.max(0, startX + dx);
                    layout.y = Math.max(0, startY + dy);
                    try {
                        // Failures here, such as the view no longer being attached, are ignored
                        // and the drag simply stops updating.
                        windowManager.updateViewLayout(bubble, layout);
                    } catch (RuntimeException ignored) {
                    }
                    return true;
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (!moved) {
                        Intent open = new Intent(FloatingControlService.this, MainActivity.class);
                        // NEW_TASK is required to start an activity from a service context;
                        // SINGLE_TOP reuses an instance already on top.
                        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        open.putExtra(MainActivity.EXTRA_OPEN_VOICE_PANEL, true);
                        startActivity(open);
                    }
                    return true;
                }
                // Consumes every other action, such as cancel, so no other listener reacts to this
                // view.
                return true;
            }
        });
        // The listener reads bubble only when a move happens, so it is set before the view is
        // added.
        bubble = control;
        try {
            windowManager.addView(bubble, layout);
        } catch (RuntimeException ignored) {
            stopSelf();
        }
    }

    private int dp(float value) {
        // Converts dp to pixels, e.g. 56dp at density 2.75 gives 154px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Asks the system to recreate the service after it is killed, which runs onCreate and
        // re-adds the button.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Guards the early-return path in onCreate, where no view was ever created.
        if (windowManager != null && bubble != null) {
            try {
                windowManager.removeView(bubble);
            } catch (RuntimeException ignored) {
            }
        }
        bubble = null;
        super.onDestroy();
    }
}
