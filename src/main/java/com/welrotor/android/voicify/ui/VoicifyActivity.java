/*
 * Drives a full-screen scripted screen where callers schedule each step with a delay in
 * milliseconds. A step can change the caption in the two-view TextSwitcher, fade an image in, show
 * or fade the list, change a view's visibility, open a speech prompt or start MainActivity. Every
 * addHandler method posts one Runnable to a new Handler on the calling thread's looper, so steps
 * run in order of their delays rather than of the calls. The shared views are looked up in
 * onCreate, which must have run before any step fires.
 */
package com.welrotor.android.voicify.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.welrotor.android.voicify.MainActivity;
import com.welrotor.android.voicify.R;
import com.nhaarman.listviewanimations.ArrayAdapter;
import com.nhaarman.listviewanimations.swinginadapters.AnimationAdapter;
import com.nhaarman.listviewanimations.swinginadapters.prepared.SwingRightInAnimationAdapter;

import java.util.ArrayList;

public class VoicifyActivity extends Activity {


    /**
     * These fields stay null until onCreate fills them. The delayed steps read them when they
     * fire, not when they are scheduled.
     */
    public ListView mListView;
    public TextSwitcher textSwitcher;
    public TextView mYes, mNo;
    public ImageView mMsgImg;
    /**
     * Set only when a list step fires; each such step replaces it with a fresh MyAdapter.
     */
    public BaseAdapter mAdapter;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the display awake while this window is shown, so a timed script is not cut off by
        // the screen sleeping.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // requestWindowFeature must come before setContentView; called after it, the framework
        // throws an AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.actions_create_main);


        mListView = (ListView) findViewById(R.id.activity_mylist_listview);
        // A divider height of zero removes the gap drawn between rows.
        mListView.setDividerHeight(0);
        mYes = (TextView) findViewById(R.id.button_yes);
        mNo = (TextView) findViewById(R.id.button_no);
        textSwitcher = (TextSwitcher) findViewById(R.id.init_msg);
        // Each caption change fades the new text in and the old one out.
        textSwitcher.setInAnimation(this, R.anim.fadein);
        textSwitcher.setOutAnimation(this, R.anim.fadeout);
        mMsgImg = (ImageView) findViewById(R.id.msg_img);

        // A TextSwitcher alternates between its two children on each setText, so both get the same
        // style.
        TextView mText = new TextView(this);
        TextView mText2 = new TextView(this);

        setTextView(mText);
        setTextView(mText2);

        textSwitcher.addView(mText);
        textSwitcher.addView(mText2);

    }

    /**
     * Posts a caption change after time milliseconds. A time of 0 still defers it until the
     * current message on the looper has finished.
     */
    public void addHandlerForSwitcher(int time, final String text) {
        Handler handler1 = new Handler();

        handler1.postDelayed(new Runnable() {
            public void run() {
                textSwitcher.setText(text);
            }
        }, time);

    }

    /**
     * Any non-null fadeList also fades the list out. Its value is never read, only whether it is
     * null.
     */
    public void addHandlerForSwitcher(int time, final String text, final String fadeList) {
        // The animation is loaded now but started only when the delay runs out. When it ends, the
        // list is set to GONE so it no longer takes up space.
        final Animation fadeOutAnimation = AnimationUtils.loadAnimation(VoicifyActivity.this, R.anim.fadeout);
        if (fadeOutAnimation != null) {
            fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    getListView().setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }

        Handler handler1 = new Handler();

        handler1.postDelayed(new Runnable() {
            public void run() {
                textSwitcher.setText(text);
                if (fadeList != null) {
                    getListView().startAnimation(fadeOutAnimation);
                }
            }
        }, time);

    }

    /**
     * Swaps the image to the drawable resource imgid and starts the fade-in in the same delayed
     * step as the caption. VISIBLE is set only when the fade-in's end callback runs.
     */
    public void addHandlerForSwitcher(int time, final String text, final int imgid) {

        Handler handler1 = new Handler();
        final Animation fadeInAnimation = AnimationUtils.loadAnimation(VoicifyActivity.this, R.anim.fadein);
        if (fadeInAnimation != null) {
            fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mMsgImg.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
        handler1.postDelayed(new Runnable() {
            public void run() {

                textSwitcher.setText(text);
                mMsgImg.setImageResource(imgid);
                mMsgImg.startAnimation(fadeInAnimation);
            }

        }, time);

    }

    /**
     * The result comes back through onActivityResult with req as the request code, which is how
     * callers tell voice steps apart. At most 10 candidate phrases are requested. Nothing starts if
     * this activity was closed before the delay ran out.
     */
    public void addHandlerForVoice(int time, final int req) {
        Handler handler1 = new Handler();

        handler1.postDelayed(new Runnable() {
            public void run() {
                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                // getClass() here is the anonymous Runnable's class, which shares this file's
                // package, so this passes com.welrotor.android.voicify.ui.
                intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getClass().getPackage().getName());
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
                intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 10);
                if (!isFinishing()) startActivityForResult(intent, req);
            }
        }, time);

    }

    /**
     * state goes straight to setVisibility, so it takes View.VISIBLE, View.INVISIBLE or View.GONE.
     */
    public void addHandlerForVisibility(int time, final View view, final int state) {
        Handler handler1 = new Handler();

        handler1.postDelayed(new Runnable() {
            public void run() {
                view.setVisibility(state);
            }
        }, time);

    }

    /**
     * Makes the list visible and fills it with list through a fresh MyAdapter wrapped in a
     * swing-in animation; lis receives row taps. Visibility is restored first because the fading
     * variant of addHandlerForSwitcher leaves the list GONE.
     */
    public void addHandlerForList(int time, final ArrayList<String> list, final AdapterView.OnItemClickListener lis) {
        Handler handler1 = new Handler();

        handler1.postDelayed(new Runnable() {
            public void run() {
                getListView().setVisibility(View.VISIBLE);
                mAdapter = new MyAdapter(VoicifyActivity.this, list);
                AnimationAdapter animAdapter = new SwingRightInAnimationAdapter(mAdapter);
                // The animation adapter is bound to the list view before it is installed as that
                // list's adapter.
                animAdapter.setAbsListView(getListView());

                getListView().setAdapter(animAdapter);

                getListView().setOnItemClickListener(lis);
            }
        }, time);

    }

    /**
     * Starts MainActivity without finishing this one, so this activity stays on the back stack.
     * Nothing starts if this activity was closed before the delay ran out.
     */
    public void callIntentHandler(final int time) {

        Handler handler1 = new Handler();

        handler1.postDelayed(new Runnable() {
            public void run() {
                if (!isFinishing()) startActivity(new Intent(VoicifyActivity.this, MainActivity.class));
            }
        }, time);

    }

    /**
     * Shared style for both switcher children: pearl colour, upper case, 35 sp text, centred both
     * ways; the second setGravity call replaces the first.
     */
    public void setTextView(TextView t) {
        t.setTextColor(getResources().getColor(R.color.pearl));
        t.setAllCaps(true);
        t.setTextSize(35);
        t.setGravity(Gravity.CENTER_HORIZONTAL);
        t.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
    }

    public ListView getListView() {
        return mListView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        // The action bar's home button is handled the same way as the back key.
        switch (item.getItemId()) {
            case android.R.id.home:
                super.onBackPressed();
                // overridePendingTransition applies to the transition just begun, here the closing
                // one, so it has to follow the back call.
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Closes with the left-to-right slide animations instead of the default transition.
     */
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
        finish();
    }

    /**
     * Feeds strings to the animated list, one inflated TextView row per item.
     */
    public static class MyAdapter extends ArrayAdapter<String> {
        private Context mContext;

        public MyAdapter(Context context, ArrayList<String> items) {
            super(items);
            mContext = context;
        }


        @Override
        public long getItemId(int position) {
            // Ids come from the string's hashCode, so equal strings share an id, and a null item
            // throws NullPointerException here.
            return getItem(position).hashCode();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as it is, which relies on list_row_nodiv having a TextView
            // as its root; otherwise this cast fails.
            TextView tv = (TextView) convertView;

            if (tv == null) {
                tv = (TextView) LayoutInflater.from(mContext).inflate(R.layout.list_row_nodiv,
                        parent,
                        false);
            }

            tv.setText(getItem(position));
            return tv;
        }
    }

}
