/*
 * Drives createActions under Robolectric, starting it with canned predictions or a single phrase.
 * Each test taps list rows by position, one menu after another, then reads what was written to
 * "voicify_actions". Device.idle advances the main looper's clock so the activity's delayed steps
 * run. Device.shown reads the prompt from its TextSwitcher. Some actions store their value under
 * the phrase itself, others under the phrase plus a suffix such as _voicify_app.
 */
package com.welrotor.android.voicify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CreateActionsTest {

    /**
     * Robolectric gives each test a fresh application, so this store starts empty unless a test
     * writes to it first.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences actions = app.getSharedPreferences("voicify_actions", Context.MODE_PRIVATE);

    private Activity create(String... predictions) {
        // Uses the same "prediction_lists" extra that MainActivity sends after recognition.
        Intent intent = new Intent(app, createActions.class)
                .putExtra("prediction_lists", new ArrayList<String>(Arrays.asList(predictions)));
        Activity activity = Robolectric.buildActivity(createActions.class, intent).setup().get();
        // Lets the activity's posted steps run, so the first list is shown before anything is
        // tapped.
        Device.idle(1000);
        return activity;
    }

    /** Taps the rows at these positions, one menu after another. */
    private static ListView tap(Activity activity, int... positions) {
        ListView list = (ListView) activity.findViewById(R.id.activity_mylist_listview);
        for (int position : positions) {
            // Passes a null view and id 0, so the row's listener can depend only on the position.
            list.performItemClick(null, position, 0);
            // Runs the posts that are due now, so the next menu is in place before the following
            // tap.
            Device.idle(0);
        }
        return list;
    }

    @Test
    public void aPhoneToggleIsStoredThenAnotherRoundOrBack() {
        Activity activity = create("lights", "light");
        assertEquals(app.getString(R.string.predictions_tap), Device.shown(activity));
        // Called with no positions, tap only returns the list; the second prediction sits at
        // position 1.
        assertEquals("light", tap(activity).getItemAtPosition(1));
        tap(activity, 0);
        assertEquals(app.getString(R.string.add_actions_for) + ": lights", Device.shown(activity));
        // Position 0, then 2, in the next two menus leads to the stored value "wifi" under the
        // plain phrase.
        tap(activity, 0, 2);
        assertEquals("wifi", actions.getString("lights", null));

        // The add-another prompt appears only after 4500 ms have passed on the clock.
        Device.idle(4500);
        assertEquals(app.getString(R.string.add_another), Device.shown(activity));
        activity.findViewById(R.id.button_yes).performClick();
        // Answers the recognizer with "Lamp", which the list then shows lowercased as "lamp".
        Device.answer(activity, Activity.RESULT_OK, "Lamp");
        Device.idle(1000);
        assertEquals("lamp", tap(activity).getItemAtPosition(0));
        tap(activity, 0, 0, 6);
        assertEquals("ringer", actions.getString("lamp", null));
        Device.idle(4500);
        activity.findViewById(R.id.button_no).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aStoredPhraseIsADuplicate() {
        // A value already stored under the phrase must survive the attempt to reuse it.
        actions.edit().putString("lights", "home").commit();
        Activity activity = create("lights");
        tap(activity, 0);
        assertEquals(app.getString(R.string.error_duplicate_name), Device.shown(activity));
        assertEquals("home", actions.getString("lights", null));
    }

    @Test
    public void anAppIsPickedFromTheLaunchableOnesByLabel() {
        // Maps is installed before Atlas, yet the app list starts with Atlas, so it is ordered by
        // label.
        Device.installApp("com.example.maps", "Maps");
        Device.installApp("com.example.atlas", "Atlas");
        ListView list = tap(create("maps"), 0, 1);
        assertEquals("com.example.atlas", ((ApplicationInfo) list.getItemAtPosition(0)).packageName);
        tap((Activity) list.getContext(), 1);
        assertEquals("com.example.maps", actions.getString("maps_voicify_app", null));
    }

    @Test
    public void aCallOrAnSmsStoresTheContactsNumber() {
        Device.installContacts();
        // The provider returns Ann then Bob, so contact row 1 is Bob; his number goes under the
        // _voicify_call key.
        tap(create("call bob"), 0, 2, 1);
        assertEquals("444 555 6666", actions.getString("call bob_voicify_call", null));
        tap(create("text ann"), 0, 3, 0);
        assertEquals("333 111 2222", actions.getString("text ann_voicify_sms", null));
    }

    @Test
    public void anEmailIsBlankOrToAFixedAddress() {
        // A blank email stores "newmailintent" under the plain phrase.
        tap(create("write"), 0, 4, 0);
        assertEquals("newmailintent", actions.getString("write", null));

        // "action_create" starts with one phrase and no prediction list, so the first tap already
        // picks the action.
        Intent single = new Intent(app, createActions.class).putExtra("action_create", "mail bob");
        Activity activity = Robolectric.buildActivity(createActions.class, single).setup().get();
        Device.idle(1000);
        tap(activity, 4, 1);
        // Confirming with an empty address stores nothing, and the same menu can be tapped again.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.idle(0);
        assertFalse(actions.contains("mail bob_voicify_fixemail"));
        tap(activity, 1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText address = (EditText) dialog.findViewById(R.id.editText);
        // Only the input class is compared, because the masked bits also carry variation flags.
        assertEquals(InputType.TYPE_CLASS_TEXT, address.getInputType() & InputType.TYPE_MASK_CLASS);
        address.setText("bob@example.com");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.idle(0);
        assertEquals("bob@example.com", actions.getString("mail bob_voicify_fixemail", null));
        // The fixed address lives only under the suffixed key, never under the plain phrase.
        assertFalse(actions.contains("mail bob"));
        // In single-phrase mode the yes button stays hidden after the action is stored.
        assertEquals(View.GONE, activity.findViewById(R.id.button_yes).getVisibility());
    }
}
