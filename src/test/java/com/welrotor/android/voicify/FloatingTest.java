/*
 * Tests voicifyFloating as Robolectric sets it up, with the floating, floating_long and
 * notification settings in "voicify_prefs". overlays reads the views the service added to the
 * window manager's shadow. touch builds raw motion events for the icon. Results are read from the
 * app's broadcasts, the notification with id 3398, and whether the service stopped itself.
 */
package com.welrotor.android.voicify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FloatingTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("voicify_prefs", Context.MODE_PRIVATE);
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    private static List<View> overlays(voicifyFloating service) {
        // The views the service added through its window manager, in the order they were added.
        return ((ShadowWindowManagerImpl) Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time and event time are equal and the meta state is 0; only the action and the
        // coordinates matter here.
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0));
    }

    @Test
    public void theOverlayDragsAndATapAsksForAVoiceCommand() {
        // floating_long is left unset, so it reads 0 and a long press should do nothing.
        prefs.edit().putInt("floating", 1).commit();
        voicifyFloating service = Robolectric.setupService(voicifyFloating.class);
        View icon = overlays(service).get(0);
        touch(icon, MotionEvent.ACTION_DOWN, 10, 10);
        touch(icon, MotionEvent.ACTION_MOVE, 40, 60);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) icon.getLayoutParams();
        // The move was 30 across and 50 down from the down point, and the layout position changed
        // by that touch delta.
        assertEquals(30, params.x);
        assertEquals(150, params.y);
        touch(icon, MotionEvent.ACTION_UP, 40, 60);
        Device.idle(0);
        // A touch that moved ends as a drag, so no broadcast is sent on release.
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

        // With floating_long off, the long click is not handled and posts no pause notification.
        assertFalse(icon.performLongClick());
        assertNull(shadowOf(notifications).getNotification(3398));
        // A down and up at the same point count as a tap, which broadcasts REQUEST_VOICIFY.
        touch(icon, MotionEvent.ACTION_DOWN, 10, 10);
        touch(icon, MotionEvent.ACTION_UP, 10, 10);
        Device.idle(0);
        assertEquals(VoicifyReceiver.REQUEST_VOICIFY, shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertFalse(shadowOf(service).isStoppedBySelf());

        // Called directly; destroying the service must remove its overlay from the window manager.
        service.onDestroy();
        assertTrue(overlays(service).isEmpty());
    }

    @Test
    public void aLongPressPausesWithANotification() {
        prefs.edit().putInt("floating", 1).putInt("floating_long", 1).commit();
        voicifyFloating service = Robolectric.setupService(voicifyFloating.class);
        overlays(service).get(0).performLongClick();
        Notification pause = shadowOf(notifications).getNotification(3398);
        assertNotNull(pause);
        // The pause notification offers close and launch, in that order.
        assertEquals(2, pause.actions.length);
        assertEquals(app.getString(R.string.close), pause.actions[0].title);
        assertEquals(app.getString(R.string.launch), pause.actions[1].title);
        // The ongoing flag keeps the notification from being swiped away while paused.
        assertTrue((pause.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void withFloatingOffThePauseIsCancelledAndItStopsUnlessNotificationIsOn() {
        // A pause notification left from earlier must be cancelled when floating is off.
        notifications.notify(3398, new Notification());
        voicifyFloating service = Robolectric.setupService(voicifyFloating.class);
        assertNull(shadowOf(notifications).getNotification(3398));
        assertTrue(overlays(service).isEmpty());
        assertTrue(shadowOf(service).isStoppedBySelf());

        prefs.edit().putInt("notification", 1).commit();
        // With the notification setting on, the service keeps running even without the overlay.
        assertFalse(shadowOf(Robolectric.setupService(voicifyFloating.class)).isStoppedBySelf());
    }
}
