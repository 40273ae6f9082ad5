/*
 * Checks what settings and drawer actions do outside the view: switches saved across activities,
 * starting and stopping FloatingControlService, the overlay-permission detour, the bubble's drag
 * and tap, redeeming a card code, the plans dialog, the app-details screen and copying the support
 * address. Robolectric shadows report started services and activities, dialogs, toasts, the
 * clipboard and the overlay permission. Settings rows sit 60 pixels apart from y = 110, which
 * fixes the coordinates in the taps and in switchOf.
 */
package com.zalrevan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Saved switches, the floating ball, redeem, plans, the 权限检查 page and support. */
public class SettingsActionsTest extends AppTestBase {
    private static final int SWITCH_ON = 0xff202020;
    private static final int SWITCH_OFF = 0xffe1e6eb;
    /**
     * The package URI that both settings intents are expected to carry.
     */
    private static final Uri THIS_APP = Uri.parse("package:com.zalrevan.app");

    private void openSettings() {
        tap(20, 28);
        tap(100, 228);
    }

    /** The switch track of a settings row, below its knob. */
    private int switchOf(int row) {
        // E.g. row 0 is read at y = 150 and row 1 at y = 210.
        return pixel(348, 110 + row * 60 + 40);
    }

    private ShadowApplication application() {
        return shadowOf(RuntimeEnvironment.getApplication());
    }

    @Test
    public void toggledSwitchesAreStillOnInANewActivity() {
        launch();
        openSettings();
        // Toggles rows 1 to 4 at y = 196, 256, 316 and 376, leaving the floating ball at row 0
        // alone.
        for (int row = 1; row <= 4; row++) tap(348, 136 + row * 60);
        launch();
        openSettings();
        // After one toggle row 1 reads off and rows 2 to 4 read on, so row 1 starts on and the
        // others off.
        assertEquals(SWITCH_OFF, switchOf(1));
        for (int row = 2; row <= 4; row++) assertEquals(SWITCH_ON, switchOf(row));
    }

    @Test
    public void floatingBallRunsWithOverlayPermissionAndStartsAgainAtLaunch() {
        ShadowSettings.setCanDrawOverlays(true);
        launch();
        openSettings();
        // y = 136 is row 0, the floating ball switch.
        tap(348, 136);
        assertEquals(FloatingControlService.class.getName(), application().getNextStartedService().getComponent().getClassName());
        // The new activity starts the service again from the saved switch.
        launch();
        assertEquals(FloatingControlService.class.getName(), application().getNextStartedService().getComponent().getClassName());
        openSettings();
        // Toggling off stops the service.
        tap(348, 136);
        assertEquals(FloatingControlService.class.getName(), application().getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void floatingBallWithoutPermissionOpensTheOverlayScreenAndGoesBackOff() {
        ShadowSettings.setCanDrawOverlays(false);
        launch();
        openSettings();
        tap(348, 136);
        Intent screen = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, screen.getAction());
        assertEquals(THIS_APP, screen.getData());
        // No service started, and the switch went back off.
        assertNull(application().getNextStartedService());
        assertEquals(SWITCH_OFF, switchOf(0));
    }

    @Test
    public void bubbleDragsAndATapOpensTheVoicePanel() {
        ShadowSettings.setCanDrawOverlays(true);
        // The service is created on its own; its bubble is the first view added to the window
        // manager.
        FloatingControlService service = Robolectric.buildService(FloatingControlService.class).create().get();
        ShadowWindowManagerImpl windows = Shadow.extract(service.getSystemService(WindowManager.class));
        View bubble = windows.getViews().get(0);
        int top = ((WindowManager.LayoutParams) bubble.getLayoutParams()).y;
        // An 80-pixel move drags the bubble, shifts its window y by 80 and does not count as a
        // tap.
        bubble.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 300, 0));
        bubble.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 100, 380, 0));
        bubble.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 380, 0));
        assertEquals(top + 80, ((WindowManager.LayoutParams) windows.getViews().get(0).getLayoutParams()).y);
        assertNull(application().getNextStartedActivity());
        // A tap in place starts the activity, and launching that intent opens the panel.
        bubble.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 380, 0));
        bubble.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 380, 0));
        launch(application().getNextStartedActivity());
        assertEquals(0xff191919, pixel(160, 739));
    }

    private void redeem(String code) {
        // The redeem row on the settings page; the code is typed into the dialog's field and the
        // positive button pressed.
        tap(100, 500);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(code);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void redeemedCodeIsRefusedByTheCardService() throws Exception {
        launch();
        openSettings();
        // The padding is trimmed before sending, the backend refuses the code and membership stays
        // off.
        redeem("  VIP-2026  ");
        assertTrue(waitFor(() -> "卡密无效或已被使用".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(view.isMemberActive());
    }

    @Test
    public void redeemingWithTheBackendDownSaysSo() throws Exception {
        // With the server stopped the toast reports the connection failure.
        backend.stop(0);
        launch();
        openSettings();
        redeem("VIP-2026");
        assertTrue(waitFor(() -> "无法连接兑换服务，请确认后端已启动".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void plansShowTheMembershipAndLeadToRedeem() {
        launch();
        tap(20, 28);
        // The drawer's plans row; without membership the message contains the 未开通 text, and the
        // positive button, after the looper idles, opens the redeem dialog.
        tap(100, 280);
        AlertDialog plans = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("套餐与续费", shadowOf(plans).getTitle());
        assertTrue(shadowOf(plans).getMessage().toString().contains("未开通"));
        plans.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("卡密兑换", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void permissionPageOpensThisAppsDetails() {
        launch();
        openSettings();
        // The permission page's row, then its button, which opens this app's details screen.
        tap(100, 730);
        tap(195, 200);
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals(THIS_APP, details.getData());
    }

    @Test
    public void supportAddressIsCopiedFromHomeDrawerAndAboutPage() {
        launch();
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        // The same address is copied from the home screen, the drawer and the about page, with the
        // clipboard cleared between checks.
        tap(195, 295);
        assertEquals("support@example.test", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("客服邮箱已复制", ShadowToast.getTextOfLatestToast());
        clipboard.clearPrimaryClip();
        tap(20, 28);
        tap(140, 790);
        assertEquals("support@example.test", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        clipboard.clearPrimaryClip();
        openSettings();
        tap(100, 840);
        tap(195, 310);
        assertEquals("support@example.test", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
