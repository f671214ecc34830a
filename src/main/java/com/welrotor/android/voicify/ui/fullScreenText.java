/*
 * Shows a timed sequence of captions full screen and then closes itself. onCreate reads two
 * parallel lists from the launching intent's extras, text_list and time_list. It posts each
 * caption to a TextSwitcher at its delay in milliseconds and schedules finish 5000 ms after the
 * last delay. With no extras the activity finishes at once.
 */
package com.welrotor.android.voicify.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.Window;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.welrotor.android.voicify.R;

import java.util.ArrayList;

public class fullScreenText extends Activity {

    private TextSwitcher textSwitcher;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Placed ahead of any setContentView, as requestWindowFeature requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Both lists must be present and time non-empty, and text needs at least as many
            // entries as time, since text.get(i) is read for each delay index.
            ArrayList<String> text = extras.getStringArrayList("text_list");
            ArrayList<Integer> time = extras.getIntegerArrayList("time_list");

            setContentView(R.layout.splash_init);

            textSwitcher = (TextSwitcher) findViewById(R.id.init_msg);
            textSwitcher.setInAnimation(this, R.anim.fadein);
            textSwitcher.setOutAnimation(this, R.anim.fadeout);

            TextView mText = new TextView(this);
            TextView mText2 = new TextView(this);

            setTextView(mText);
            setTextView(mText2);

            textSwitcher.addView(mText);
            textSwitcher.addView(mText2);

            Log.e("voicify", String.valueOf(time.get(0)));
            // Example: delays [0, 2000, 4000] show captions at 0, 2 and 4 seconds, and the close
            // is scheduled at 4000 + 5000 = 9000 ms.
            for (int i = 0; i < time.size(); i++) {
                addHandlerForSwitcher(time.get(i), text.get(i));
                addHandlerForClose((time.get(time.size() - 1)) + 5000);
            }
        } else {
            finish();
        }

    }

    private void setTextView(TextView t) {
        t.setTextColor(getResources().getColor(R.color.pearl));
        t.setAllCaps(true);
        // Captions here use 40 sp, larger than the 35 sp used in VoicifyActivity.
        t.setTextSize(40);
        t.setGravity(Gravity.CENTER_HORIZONTAL);
        t.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
    }

    private void addHandlerForSwitcher(int time, final String text) {
        Handler handler1 = new Handler();

        handler1.postDelayed(new Runnable() {
            public void run() {
                textSwitcher.setText(text);
            }
        }, time);

    }

    private void addHandlerForClose(int time) {

        Handler handler1 = new Handler();

        handler1.postDelayed(new Runnable() {
            public void run() {
                finish();
            }
        }, time);

    }
}
