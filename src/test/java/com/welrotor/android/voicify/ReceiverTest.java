/*
 * Sends each VoicifyReceiver broadcast through the application and checks the activity, service,
 * notification or broadcast that follows, then checks how fullScreenText shows its texts over
 * time. Broadcasts are delivered on the main looper, so send runs it before any assertion. The
 * getNext calls take entries off the shadow application's queues, so the checks must follow the
 * order of the starts.
 */
package com.welrotor.android.voicify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.welrotor.android.voicify.ui.fullScreenText;
import com.welrotor.android.voicify.ui.voiceLauncher;
import com.welrotor.android.voicify.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Records every activity and service started from the application context, including those
     * started by the receiver.
     */
    private final ShadowApplication shadowApp = shadowOf(app);
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    private void send(String action) {
        app.sendBroadcast(new Intent(action));
        // idle(0) runs the queued receiver without moving the clock.
        Device.idle(0);
    }

    private String startedActivity() {
        return shadowApp.getNextStartedActivity().getComponent().getClassName();
    }

    private void postPause() {
        // Id 3398 is posted so the tests can see that LAUNCH_VOICIFY and KILL_VOICIFY cancel it.
        // An empty Notification is enough for the shadow to record it.
        notifications.notify(3398, new Notification());
    }

    @Test
    public void theVoiceLauncherOpensTheVoiceCommandThroughTheReceiver() {
        Activity launcher = Robolectric.buildActivity(voiceLauncher.class).setup().get();
        // voiceLauncher finishes at once, and VoicifyResultActivity only shows up as started after
        // the looper runs.
        assertTrue(launcher.isFinishing());
        Device.idle(0);
        assertEquals(VoicifyResultActivity.class.getName(), startedActivity());
    }

    @Test
    public void eachBroadcastDoesItsPart() {
        // BOOT starts no service while persistent_floating is unset, and it starts voicifyFloating
        // once the flag is 1.
        send(VoicifyReceiver.BOOT);
        assertNull(shadowApp.getNextStartedService());
        app.getSharedPreferences("voicify_prefs", Context.MODE_PRIVATE).edit().putInt("persistent_floating", 1).commit();
        send(VoicifyReceiver.BOOT);
        assertEquals(voicifyFloating.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());

        send(VoicifyReceiver.OPEN_APP);
        assertEquals(MainActivity.class.getName(), startedActivity());

        postPause();
        send(VoicifyReceiver.LAUNCH_VOICIFY);
        assertNull(shadowOf(notifications).getNotification(3398));
        assertEquals(voicifyFloating.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
        // LAUNCH_VOICIFY also broadcasts ACTION_CLOSE_SYSTEM_DIALOGS. The recorded broadcasts are
        // searched because that list also holds the test's own broadcasts.
        assertTrue(shadowApp.getBroadcastIntents().stream()
                .anyMatch(i -> Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(i.getAction())));

        postPause();
        send(VoicifyReceiver.KILL_VOICIFY);
        assertNull(shadowOf(notifications).getNotification(3398));
        // KILL_VOICIFY cancels the notification but starts no service.
        assertNull(shadowApp.getNextStartedService());

        send(VoicifyReceiver.REQUEST_VOICIFY);
        assertEquals(VoicifyResultActivity.class.getName(), startedActivity());

        send(VoicifyReceiver.FIRE_HOME);
        Intent home = shadowApp.getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        // The home intent is started from a non-activity context, and Android requires
        // FLAG_ACTIVITY_NEW_TASK for that.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void fullScreenTextShowsEachTextAtItsOffsetThenCloses() {
        // Texts and offsets pair up by index: "one" is shown at 0 ms and "two" at 3000 ms.
        Utils.callFullScreen(app, new ArrayList<String>(Arrays.asList("one", "two")),
                new ArrayList<Integer>(Arrays.asList(0, 3000)));
        Device.idle(0);
        Intent shown = shadowApp.getNextStartedActivity();
        assertEquals(fullScreenText.class.getName(), shown.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(fullScreenText.class, shown).setup().get();
        Device.idle(0);
        assertEquals("one", Device.shown(activity));
        // At 2900 ms "one" is still shown, and by 3100 ms "two" has replaced it.
        Device.idle(2900);
        assertEquals("one", Device.shown(activity));
        Device.idle(200);
        assertEquals("two", Device.shown(activity));
        // The clock reaches 7900 ms with the activity still open and 8100 ms with it finishing, so
        // it closes in that window, well after the last text's 3000 ms offset.
        Device.idle(4800);
        assertFalse(activity.isFinishing());
        Device.idle(200);
        assertTrue(activity.isFinishing());

        send(VoicifyReceiver.FULL_SCREEN_WHITE_HINT);
        Intent empty = shadowApp.getNextStartedActivity();
        assertEquals(fullScreenText.class.getName(), empty.getComponent().getClassName());
        // FULL_SCREEN_WHITE_HINT starts fullScreenText, and an intent carrying no texts makes that
        // activity finish right after setup.
        assertTrue(Robolectric.buildActivity(fullScreenText.class, new Intent()).setup().get().isFinishing());
    }
}
