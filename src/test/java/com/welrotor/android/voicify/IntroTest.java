/*
 * Tests the first-run flow of splashInit, started from the package's launcher intent. Timed steps
 * are played by advancing the main looper with Device.idle. The recognizer is answered through
 * Device.answer, and the prompt is read with Device.shown. Results are checked in "voicify_prefs",
 * where voicify_user_name holds the name and init_done marks the intro as finished. named runs the
 * shared opening up to the name prompt, and installRecognizer must come before launch or the
 * no-voice dialog is shown instead.
 */
package com.welrotor.android.voicify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class IntroTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("voicify_prefs", Context.MODE_PRIVATE);

    private Activity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher intent is passed so the activity starts just as the home screen would start
        // it.
        return Robolectric.buildActivity(splashInit.class, launcher).setup().get();
    }

    /** Launches the first run and answers the name prompt. */
    private Activity named(int resultCode, String name) {
        // Installed before launch; without a recognizer the launch shows the error dialog instead.
        Device.installRecognizer();
        Activity activity = launch();
        // After 12500 ms the name prompt has asked the recognizer, so answer finds its request.
        Device.idle(12500);
        Device.answer(activity, resultCode, name);
        return activity;
    }

    @Test
    public void firstRunGreetsAsksTheNameAndStoresItCapitalised() {
        Device.installRecognizer();
        Activity activity = launch();
        Device.idle(500);
        // At 500 ms the greeting is on screen.
        assertEquals(app.getString(R.string.init_hello), Device.shown(activity));
        Device.idle(12000);
        // Two alternatives are given; the first, "aNNA", is the one echoed back for confirmation.
        Device.answer(activity, Activity.RESULT_OK, "aNNA", "anna");
        assertEquals("aNNA\n\n" + app.getString(R.string.init_right), Device.shown(activity));

        activity.findViewById(R.id.button_yes).performClick();
        // Confirming stores the name with the first letter upper case and the rest lower: "aNNA"
        // becomes "Anna".
        assertEquals("Anna", prefs.getString("voicify_user_name", null));
        Device.idle(3000);
        assertEquals(app.getString(R.string.init_show_tutorial), Device.shown(activity));
        activity.findViewById(R.id.button_no).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Declining the tutorial opens the main screen and marks the intro as done.
        assertEquals(1, prefs.getInt("init_done", 0));
    }

    @Test
    public void laterLaunchesGoStraightToTheMainScreen() {
        Device.installRecognizer();
        // With init_done at 1, launch skips the intro and finishes after opening the main screen.
        prefs.edit().putInt("init_done", 1).commit();
        Activity activity = launch();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutRecognizerAnErrorDialogOffersTheStoreOrCloses() {
        // No recognizer was installed, so launch shows the no-voice dialog.
        Activity activity = launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.no_voice_support), shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.idle(0);
        // The positive button opens a market link.
        assertTrue(shadowOf(activity).getNextStartedActivity().getData().toString().startsWith("market://details"));

        // A second launch in the same test; its negative button only finishes the activity.
        Activity second = launch();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Device.idle(0);
        assertTrue(second.isFinishing());
    }

    @Test
    public void aRejectedNameIsEditedAndAnEmptyOneRefused() {
        Activity activity = named(Activity.RESULT_OK, "bob");
        activity.findViewById(R.id.button_no).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText field = (EditText) dialog.findViewById(R.id.editText);
        // The edit dialog starts filled with the name as heard.
        assertEquals("bob", field.getText().toString());
        field.setText("");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.idle(0);
        // An empty name is refused with an error on the field, and nothing is stored.
        assertEquals(app.getString(R.string.init_name_empty), field.getError());
        assertEquals(null, prefs.getString("voicify_user_name", null));

        // Rejecting again opens a new dialog, so the latest one is fetched afresh.
        activity.findViewById(R.id.button_no).performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText("cARL");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.idle(0);
        // A typed name gets the same capitalisation: "cARL" becomes "Carl".
        assertEquals("Carl", prefs.getString("voicify_user_name", null));
    }

    @Test
    public void aCancelledPromptSaysSoAndAsksAgain() {
        // The phrase is empty because a cancelled answer carries no usable name.
        Activity activity = named(Activity.RESULT_CANCELED, "");
        assertEquals(app.getString(R.string.init_name_cancel), Device.shown(activity));
        // The retry is due 3500 ms after the cancellation: nothing is asked at 3400 ms, and the
        // request appears 100 ms later.
        Device.idle(3400);
        assertEquals(null, shadowOf(activity).peekNextStartedActivityForResult());
        Device.idle(100);
        assertNotNull(shadowOf(activity).peekNextStartedActivityForResult());
    }

    @Test
    public void theTutorialShowsItsPicturesThenOpensTheMainScreen() {
        Activity activity = named(Activity.RESULT_OK, "anna");
        activity.findViewById(R.id.button_yes).performClick();
        Device.idle(3000);
        activity.findViewById(R.id.button_yes).performClick();
        // The yes button is hidden while the tutorial plays.
        assertEquals(View.GONE, activity.findViewById(R.id.button_yes).getVisibility());
        // After 63500 ms the tutorial reaches the premium step, shown with the mock5 picture.
        Device.idle(63500);
        assertEquals(app.getString(R.string.init_tut_premium_one), Device.shown(activity));
        assertEquals(R.drawable.mock5, shadowOf(((android.widget.ImageView) activity.findViewById(R.id.msg_img))
                .getDrawable()).getCreatedFromResId());
        // init_done stays 0 until the tutorial has opened the main screen.
        assertEquals(0, prefs.getInt("init_done", 0));
        // 21000 ms more ends the tutorial, which opens the main screen and sets init_done.
        Device.idle(21000);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, prefs.getInt("init_done", 0));
    }

    @Test
    public void leavingTheIntroBeforeAStepIsDueOpensNothingLater() {
        Device.installRecognizer();
        Activity greeting = launch();
        Device.idle(500);
        // Leaving during the greeting must cancel the later steps, so no activity starts
        // afterwards.
        greeting.onBackPressed();
        Device.idle(12000);
        assertNull(shadowOf(greeting).getNextStartedActivity());

        Activity tutorial = named(Activity.RESULT_OK, "anna");
        tutorial.findViewById(R.id.button_yes).performClick();
        Device.idle(3000);
        tutorial.findViewById(R.id.button_yes).performClick();
        Device.idle(30000);
        tutorial.onBackPressed();
        // Clears what was started when leaving, so the check below sees only activities the later
        // steps would start.
        shadowOf(tutorial).clearNextStartedActivities();
        Device.idle(54500);
        assertNull(shadowOf(tutorial).getNextStartedActivity());
    }
}
