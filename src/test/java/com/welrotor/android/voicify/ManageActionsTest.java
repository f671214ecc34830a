/*
 * Drives the manageActions screen, which lists the "voicify_actions" keys by name and deletes one
 * when it is tapped and confirmed. Its steps run on delays, so each interaction is followed by
 * Device.idle to move the clock before the test checks the shown text, the store and the list
 * rows.
 */
package com.welrotor.android.voicify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ManageActionsTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences actions = app.getSharedPreferences("voicify_actions", Context.MODE_PRIVATE);

    /**
     * Copies the adapter items in position order so they can be compared with plain lists. An
     * empty list gives an empty result.
     */
    private static List<Object> rows(ListView list) {
        List<Object> rows = new ArrayList<Object>();
        for (int i = 0; i < list.getCount(); i++) {
            rows.add(list.getItemAtPosition(i));
        }
        return rows;
    }

    @Test
    public void aTappedActionIsDeletedWhateverItsSuffix() {
        // One key carries the _voicify_app suffix and one has none, yet the rows show both by bare
        // name: "maps_voicify_app" is listed as "maps".
        actions.edit().putString("maps_voicify_app", "com.example.maps").putString("lights", "wifi").commit();
        Activity activity = Robolectric.buildActivity(manageActions.class).setup().get();
        Device.idle(1000);
        ListView list = (ListView) activity.findViewById(R.id.activity_mylist_listview);
        assertTrue(rows(list).containsAll(Arrays.asList("maps", "lights")));

        // The position is looked up rather than fixed, because the order of the store keys is not
        // defined.
        list.performItemClick(null, rows(list).indexOf("maps"), 0);
        Device.idle(500);
        // The confirmation reads delete_confirmation, then a space, then the row name.
        assertEquals(app.getString(R.string.delete_confirmation) + " maps", Device.shown(activity));
        activity.findViewById(R.id.button_yes).performClick();
        Device.idle(1000);
        // Deleting "maps" removes the full suffixed key, and the list refreshes to the one
        // remaining row.
        assertFalse(actions.contains("maps_voicify_app"));
        assertEquals(Arrays.asList("lights"), rows(list));

        list.performItemClick(null, 0, 0);
        Device.idle(500);
        // Answering no keeps the "lights" entry and its value.
        activity.findViewById(R.id.button_no).performClick();
        Device.idle(1000);
        assertEquals("wifi", actions.getString("lights", null));
    }

    @Test
    public void anEmptyStoreOffersToRecordAPhrase() {
        Activity activity = Robolectric.buildActivity(manageActions.class).setup().get();
        Device.idle(500);
        // With an empty store the screen shows actions_empty. Yes leads to a recognizer request,
        // which Device.answer fills.
        assertEquals(app.getString(R.string.actions_empty), Device.shown(activity));
        activity.findViewById(R.id.button_yes).performClick();
        Device.idle(500);
        Device.answer(activity, Activity.RESULT_OK, "Open Mail");
        Intent create = shadowOf(activity).getNextStartedActivity();
        assertEquals(createActions.class.getName(), create.getComponent().getClassName());
        assertEquals(Arrays.asList("open mail"), create.getStringArrayListExtra("prediction_lists"));
        // After handing the lowercased phrase to createActions, the screen finishes.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backBeforeADelayedStepLeavesNothingToOpen() {
        manageActions activity = Robolectric.buildActivity(manageActions.class).setup().get();
        Device.idle(500);
        activity.findViewById(R.id.button_yes).performClick();
        // callIntentHandler schedules the delayed step 500 ms ahead. Back is pressed before the
        // clock moves, so no activity has started once those 500 ms have passed.
        activity.callIntentHandler(500);
        activity.onBackPressed();
        Device.idle(500);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
