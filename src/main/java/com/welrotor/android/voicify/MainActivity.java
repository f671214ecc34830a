/*
 * Shows the stored user name in the greeting and binds four switches to int preferences in
 * "voicify_prefs", which it shares with the rest of the app. It also binds a keyword field that is
 * saved only on the save tap. Tapping the create row asks the speech recognizer for alternatives
 * under CREATE_ACTIONS. onActivityResult then forwards the lowercased list to createActions under
 * "prediction_lists". The manage row simply opens manageActions. prefs must be assigned before any
 * of the bindings run, because each one reads it at once.
 */
package com.welrotor.android.voicify;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.welrotor.android.voicify.utils.Utils;

import java.util.ArrayList;

/**
 * The main screen: greets the user, leads to creating and managing actions, and holds the
 * settings in "voicify_prefs" that the floating service, the receiver and the voice command read.
 */
public class MainActivity extends Activity {

    /**
     * Request code that onActivityResult matches, so results of any other request are passed
     * straight to super.
     */
    private static final int CREATE_ACTIONS = 1020;
    private SharedPreferences prefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Assigned first: the greeting, bindSwitch and the keyword field below all read it during
        // onCreate.
        prefs = getSharedPreferences("voicify_prefs", Context.MODE_PRIVATE);

        ((TextView) findViewById(R.id.welcome_msg)).setText(getString(R.string.hello) + " "
                + prefs.getString("voicify_user_name", ""));

        findViewById(R.id.create_actions_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                // Names the calling package to the recognizer, taken from this class's package at
                // run time.
                intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getClass().getPackage().getName());
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
                // Up to ten alternatives come back, and every one is forwarded, not just the best
                // match.
                intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 10);
                startActivityForResult(intent, CREATE_ACTIONS);
            }
        });

        findViewById(R.id.manage_actions_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, manageActions.class));
            }
        });

        // The floating service reads its preferences when it is created, so a change to them
        // restarts it.
        bindSwitch(R.id.floating_switch, "floating", true);
        bindSwitch(R.id.floating_long_switch, "floating_long", true);
        // These two are only stored; passing false means a change does not restart the floating
        // service.
        bindSwitch(R.id.persistent_floating_switch, "persistent_floating", false);
        bindSwitch(R.id.search_switch, "search", false);

        final EditText keyword = (EditText) findViewById(R.id.editText);
        // Shows "search" when nothing is stored, but nothing is written until the save button is
        // tapped.
        keyword.setText(prefs.getString("search_keyword", "search"));
        findViewById(R.id.save_edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field is refused with an error and leaves the stored keyword as it was.
                if (keyword.getText() != null && keyword.getText().length() > 0) {
                    // commit writes synchronously, so a reader right after the tap sees the new
                    // keyword.
                    prefs.edit().putString("search_keyword", keyword.getText().toString()).commit();
                } else {
                    keyword.setError(getString(R.string.init_name_empty));
                }
            }
        });
    }

    /**
     * Shows the int preference as the switch's state and stores 1 or 0 when it changes.
     */
    private void bindSwitch(int id, final String key, final boolean restartFloating) {
        Switch toggle = (Switch) findViewById(id);
        // Any nonzero value counts as on, and a missing key reads 0, so the switch starts off. The
        // state is set before the listener is attached, so loading it neither writes the
        // preference nor restarts the service.
        toggle.setChecked(prefs.getInt(key, 0) != 0);
        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Stores 1 or 0 rather than a boolean, matching the getInt read above.
                prefs.edit().putInt(key, isChecked ? 1 : 0).commit();
                if (restartFloating) {
                    Utils.restartMyService(MainActivity.this, voicifyFloating.class);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The alternatives go to createActions lowercased, as manageActions hands them on.
        if (requestCode == CREATE_ACTIONS && resultCode == RESULT_OK) {
            ArrayList<String> textMatchList = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            // With no results list, nothing is started and the user stays on this screen.
            if (textMatchList != null) {
                ArrayList<String> finalList = new ArrayList<String>();
                for (String str : textMatchList) {
                    // Lowercases with the default locale, e.g. "Turn On Lights" becomes "turn on
                    // lights".
                    finalList.add(str.toLowerCase());
                }
                Intent intent = new Intent(MainActivity.this, createActions.class);
                intent.putExtra("prediction_lists", finalList);
                startActivity(intent);
            }
        }
        // Runs for every request code, including the one handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
