/*
 * Drives the home screen through taps, drags and pixel reads at fixed points of the 390 × 844
 * window, checking toasts, dialogs, saved preferences and the colour under known points to tell
 * which page or layer is showing. Many tests record a pixel before an action and compare it
 * afterwards, so they check that the screen changed and came back rather than exact colours. The
 * last test calls CardApi directly with the backend stopped.
 */
package com.zalrevan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Insets;
import android.os.Looper;
import android.view.WindowInsets;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The home screen, voices, ranking, drawer, notice, panel and settings pages. */
public class HomeTest extends AppTestBase {
    /**
     * Colours expected at fixed points: the first voice card once the backend's images are drawn,
     * the panel's microphone area, and the plain background.
     */
    private static final int STUB_FEMALE = 0xff7a3e9d;
    private static final int PANEL_MICROPHONE = 0xff191919;
    private static final int WHITE = 0xffffffff;

    @Test
    public void launchShowsTheBackendsVoiceImagesBelowTheInsets() throws Exception {
        launch();
        // The images load asynchronously, so the test polls until the card point shows the
        // backend's image.
        assertTrue(waitFor(() -> pixel(60, 400) == STUB_FEMALE));
        assertEquals(WHITE, pixel(5, 10));
        // With a 24-pixel top inset, y = 10 lies in the inset band and changes colour, while y =
        // 30 is below it and stays white.
        view.dispatchApplyWindowInsets(new WindowInsets.Builder().setSystemWindowInsets(Insets.of(0, 24, 0, 30)).build());
        assertEquals(0xfff5f6f8, pixel(5, 10));
        assertEquals(WHITE, pixel(5, 30));
    }

    @Test
    public void freeVoiceIsChosenOthersOpenPlansAndTheListScrolls() {
        launch();
        tap(60, 400);
        assertEquals("已选择音色：恩惠", ShadowToast.getTextOfLatestToast());
        // The second card is not free, so instead of choosing it the tap opens the plans dialog.
        tap(185, 400);
        assertEquals("套餐与续费", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        ShadowToast.reset();
        // Scrolls the list up by 300 pixels, so the first card, formerly at y = 400, now lies near
        // y = 100 and the tap at 106 hits it.
        drag(60, 600, 60, 300);
        tap(60, 106);
        assertEquals("已选择音色：恩惠", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rankingOpensScrollsAndGoesBack() {
        launch();
        int home = pixel(200, 150);
        // Opens the ranking page, which is white where the home page showed something else.
        tap(195, 220);
        assertEquals(WHITE, pixel(200, 150));
        int gap = pixel(200, 210);
        // A 50-pixel drag scrolls the ranking, so the pixel in the gap changes.
        drag(200, 600, 200, 550);
        assertNotEquals(gap, pixel(200, 210));
        tap(30, 30);
        assertEquals(home, pixel(200, 150));
    }

    @Test
    public void drawerAndNoticeOpenAndClose() {
        launch();
        int card = pixel(200, 400);
        // The top-left button opens the drawer and a tap to its right at x = 340 closes it; the
        // top-right button opens the notice in the same way.
        tap(20, 28);
        assertEquals(WHITE, pixel(200, 400));
        tap(340, 400);
        assertEquals(card, pixel(200, 400));
        int banner = pixel(300, 200);
        tap(350, 28);
        assertEquals(WHITE, pixel(300, 200));
        tap(195, 400);
        assertEquals(banner, pixel(300, 200));
    }

    @Test
    public void panelOpensAdjustmentsReachTheActivityAndAreSavedAndItCloses() {
        launch();
        tap(195, 820);
        assertEquals(PANEL_MICROPHONE, pixel(160, 739));
        // The two sliders: an 86-pixel drag right sets pitch to 12 and one left sets timbre to -2,
        // both read back from the saved preferences.
        drag(190, 194, 276, 194);
        drag(190, 354, 104, 354);
        assertEquals(12f, activity.getSharedPreferences("zalrevan-settings", Context.MODE_PRIVATE).getFloat("pitchAdjustment", 0f), 0.01f);
        assertEquals(-2f, activity.getSharedPreferences("zalrevan-settings", Context.MODE_PRIVATE).getFloat("timbreAdjustment", 0f), 0.01f);
        // A tap near the top closes the panel.
        tap(195, 25);
        assertNotEquals(PANEL_MICROPHONE, pixel(160, 739));
        // A slow swipe up from the bottom bar, in small steps as a finger moves, opens it too.
        drag(195, 820, 195, 780, 5);
        assertEquals(PANEL_MICROPHONE, pixel(160, 739));
        tap(195, 25);
        // A quick 120-pixel swipe in four steps opens it as well.
        drag(195, 820, 195, 700);
        assertEquals(PANEL_MICROPHONE, pixel(160, 739));

        // A second launch carrying the extra opens the panel without any touch.
        launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("com.zalrevan.app.OPEN_VOICE_PANEL", true));
        assertEquals(PANEL_MICROPHONE, pixel(160, 739));
    }

    @Test
    public void settingsPagesShowTheirToastsAndGoBack() {
        launch();
        int home = pixel(200, 150);
        // Drawer, then the settings row; later rows lead into sub-pages and each tap at (30, 30)
        // goes back one level, two of them returning home.
        tap(20, 28);
        tap(100, 228);
        int settings = pixel(195, 700);
        tap(100, 670);
        tap(195, 360);
        assertEquals("本地体验账号无需退出", ShadowToast.getTextOfLatestToast());
        tap(195, 430);
        assertEquals("账号注销请联系人工客服", ShadowToast.getTextOfLatestToast());
        tap(30, 30);
        assertEquals(settings, pixel(195, 700));
        tap(100, 790);
        assertNotEquals(settings, pixel(195, 700));
        tap(30, 30);
        tap(100, 840);
        tap(195, 190);
        assertEquals("用户协议尚未配置", ShadowToast.getTextOfLatestToast());
        tap(195, 250);
        assertEquals("隐私政策尚未配置", ShadowToast.getTextOfLatestToast());
        tap(30, 30);
        tap(30, 30);
        assertEquals(home, pixel(200, 150));
    }

    @Test
    public void voiceImagesAreEmptyOnTheMainThreadWhenTheBackendIsDown() throws Exception {
        // With the server stopped the request fails, yet the callback still receives an empty map
        // on the main looper.
        backend.stop(0);
        AtomicReference<Map<String, Bitmap>> result = new AtomicReference<>();
        AtomicReference<Looper> looper = new AtomicReference<>();
        CardApi.loadVoiceImages(images -> {
            result.set(images);
            looper.set(Looper.myLooper());
        });
        assertTrue(waitFor(() -> result.get() != null));
        assertTrue(result.get().isEmpty());
        assertSame(Looper.getMainLooper(), looper.get());
    }
}
