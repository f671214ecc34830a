/*
 * Drives MainActivity under Robolectric and checks what it writes to the "voicify_prefs" store and
 * which activities and services it starts. Each test builds a fresh activity with setup(), clicks
 * its views, then reads the shared preferences and the shadow queues of started activities and
 * services. Every getNext call removes one entry from its queue, so the assertions must come in
 * the order in which the clicks started things.
 */
package com.welrotor.android.voicify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The activity under test reads and writes this same application store, so values put here
     * before buildActivity are what onCreate sees, and values the activity writes can be read back
     * here.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("voicify_prefs", Context.MODE_PRIVATE);

    @Test
    public void greetsTheUserAndLeadsToCreatingAndManagingActions() {
        // commit() writes at once, so the name is on the store before the activity is built and
        // reads it.
        prefs.edit().putString("voicify_user_name", "Anna").commit();
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(((TextView) main.findViewById(R.id.welcome_msg)).getText().toString().contains("Anna"));

        main.findViewById(R.id.create_actions_layout).performClick();
        // Two mixed-case phrases answer the pending recognizer request, and the extra checked
        // below holds them lowercased and in order, so "Open Mail" becomes "open mail".
        Device.answer(main, Activity.RESULT_OK, "Open Mail", "open male");
        Intent create = shadowOf(main).getNextStartedActivity();
        assertEquals(createActions.class.getName(), create.getComponent().getClassName());
        assertEquals(Arrays.asList("open mail", "open male"), create.getStringArrayListExtra("prediction_lists"));

        main.findViewById(R.id.manage_actions_layout).performClick();
        assertEquals(manageActions.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void switchesStoreTheirSettingsAndTheFloatingOneRestartsTheOverlay() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.persistent_floating_switch).performClick();
        main.findViewById(R.id.search_switch).performClick();
        // The persistent and search switches only store 1 under their keys. The null start below
        // shows that neither of them started the overlay service.
        assertEquals(1, prefs.getInt("persistent_floating", 0));
        assertEquals(1, prefs.getInt("search", 0));
        assertNull(shadowOf(app).getNextStartedService());

        main.findViewById(R.id.floating_switch).performClick();
        assertEquals(1, prefs.getInt("floating", 0));
        assertEquals(voicifyFloating.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Starting the service by hand shows its window: the last view added to the shadow window
        // manager must be an ImageView.
        voicifyFloating service = Robolectric.setupService(voicifyFloating.class);
        ShadowWindowManagerImpl windows = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
        assertTrue(windows.getViews().get(windows.getViews().size() - 1) instanceof ImageView);

        // floating_long stores its flag and also restarts the service, and that start is taken off
        // the queue here.
        main.findViewById(R.id.floating_long_switch).performClick();
        assertEquals(1, prefs.getInt("floating_long", 0));
        assertEquals(voicifyFloating.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        main.findViewById(R.id.floating_switch).performClick();
        // A second click on floating_switch turns it off. The default of 1 makes the check fail if
        // the key were missing rather than 0.
        assertEquals(0, prefs.getInt("floating", 1));
    }

    @Test
    public void anEmptySearchKeywordIsRefused() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        EditText keyword = (EditText) main.findViewById(R.id.editText);
        // With no keyword stored, the field starts as "search".
        assertEquals("search", keyword.getText().toString());
        keyword.setText("");
        main.findViewById(R.id.save_edit).performClick();
        // An empty keyword puts the init_name_empty error on the field and stores nothing, and the
        // null default shows the key is still absent.
        assertEquals(app.getString(R.string.init_name_empty), keyword.getError());
        assertNull(prefs.getString("search_keyword", null));
        keyword.setText("find");
        main.findViewById(R.id.save_edit).performClick();
        assertEquals("find", prefs.getString("search_keyword", null));
    }
}
