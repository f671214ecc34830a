/*
 * Lets the user attach an action to a spoken phrase and saves the pairing in the private
 * "voicify_actions" preferences. The launching intent supplies either a list of recognizer guesses
 * under "prediction_lists" or one name under "action_create". Guesses are listed for a pick and
 * checked against existing keys, and then both paths show the same menu of five action types, each
 * leading to its own sub-list or dialog. Every step reuses the one ListView and replaces its
 * adapter and item click listener, so a tapped position always refers to the list set last. Each
 * save writes one key, fades the list out and calls startDone, which offers another round through
 * speech recognition; its lowercased results restart the guess list.
 */
package com.welrotor.android.voicify;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.speech.RecognizerIntent;
import android.text.InputType;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.welrotor.android.voicify.utils.AppInfoAdapter;
import com.welrotor.android.voicify.utils.ContactListAdapter;
import com.welrotor.android.voicify.utils.ContactStock;
import com.welrotor.android.voicify.utils.SMSListAdapter;
import com.welrotor.android.voicify.utils.Utils;
import com.nhaarman.listviewanimations.ArrayAdapter;
import com.nhaarman.listviewanimations.swinginadapters.AnimationAdapter;
import com.nhaarman.listviewanimations.swinginadapters.prepared.SwingRightInAnimationAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds every screen from Handler posts made on the main thread, so prompts, lists and buttons
 * appear in a timed order and all callbacks run one at a time on the UI thread.
 */
public class createActions extends Activity {

    /**
     * The one list shared by every step: guesses, action types, Android actions, apps, contacts
     * and e-mail choices all replace each other here.
     */
    private ListView mListView;
    /**
     * Prompt line. It alternates between the two TextViews built in onCreate, so each setText
     * fades the new text in over the old.
     */
    private TextSwitcher textSwitcher;
    /**
     * Buttons for another round. startDone shows them 4.5 s after a save, and startVoiceRound
     * hides them again.
     */
    private TextView mYes, mNo;
    /**
     * Request code for the recognizer started by startVoiceRound(). onActivityResult only handles
     * results carrying this code.
     */
    private static final int CREATE_ACTIONS = 15515;
    /**
     * Adapter for the list shown last. Before it reaches mListView it is always wrapped in a
     * SwingRightInAnimationAdapter, so the list view never holds it directly.
     */
    private BaseAdapter mAdapter;
    /**
     * Image used only by the addHandlerForSwitcher overload that takes a drawable; that overload
     * makes it visible when its fade-in ends.
     */
    private ImageView mMsgImg;
    /**
     * Store for saved actions. Keys are the spoken name alone or with one of the suffixes
     * _voicify_app, _voicify_call, _voicify_sms or _voicify_fixemail. Values are an action word, a
     * package name, a phone number or an e-mail address.
     */
    private SharedPreferences actions;
    /**
     * Cursor from the latest contacts query. managedQuery ties its lifecycle to this activity, and
     * each call or SMS pick replaces it.
     */
    private Cursor mCursor;
    /**
     * Name and number rows for the call or SMS list shown last. A tapped position indexes this
     * list directly, so its order must match the rows the adapter shows.
     */
    private List<ContactStock> contactstock;
    /**
     * Raw list of installed applications, loaded again each time a new voice round starts.
     */
    private ArrayList apps;

    /**
     * Sets up a full-screen, title-less window that stays awake, then starts whichever flow the
     * intent extras ask for. If both extras are present, both flows are posted 1000 ms out, and
     * the single-name menu, posted second, replaces the guess list. If neither is present, nothing
     * is scheduled and the screen stays as the layout defines it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Keeps the display on for as long as this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // requestWindowFeature must run before setContentView or Android throws, so keep this
        // order if the setup is rearranged.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Other parts of the app must open this same preferences name to see the keys written
        // here.
        actions = getSharedPreferences("voicify_actions", MODE_PRIVATE);

        setContentView(R.layout.actions_create_main);

        mListView = (ListView) findViewById(R.id.activity_mylist_listview);
        // Removes the gap between rows for every list this view shows.
        mListView.setDividerHeight(0);

        mYes = (TextView) findViewById(R.id.button_yes);
        mNo = (TextView) findViewById(R.id.button_no);

        textSwitcher = (TextSwitcher) findViewById(R.id.init_msg);
        // These fades apply to every text change, including the ones posted with zero delay.
        textSwitcher.setInAnimation(this, R.anim.fadein);
        textSwitcher.setOutAnimation(this, R.anim.fadeout);

        mMsgImg = (ImageView) findViewById(R.id.msg_img);

        // TextSwitcher needs two TextView children to alternate between. setText writes into the
        // hidden one and swaps them.
        TextView mText  = new TextView(this);
        TextView mText2 = new TextView(this);

        // Both children get the same style, so a swap changes only the text.
        setTextView(mText);
        setTextView(mText2);

        textSwitcher.addView(mText);
        textSwitcher.addView(mText2);

        // Recognizer guesses passed by the caller. If this extra is null or empty, the pick step
        // is skipped.
        ArrayList<String> predictions = getIntent().getStringArrayListExtra("prediction_lists");

        // A name chosen earlier. It skips the pick step and the duplicate check and goes straight
        // to the action-type menu.
        String single = getIntent().getStringExtra("action_create");

        if( predictions != null && (!(predictions.isEmpty())) ){

            startCreate(predictions);
        }

        if( single != null && (!(single.isEmpty())) ){

            // Shows the action-type menu 1000 ms after creation, the same delay startCreate uses
            // for its list.
            addHandlerForList(1000,single);
        }
    }

    /**
     * Shows the tap prompt at once and the guess list one second later. Runs at launch and again
     * after each voice round, when the guesses come already lowercased from onActivityResult.
     */
    private void startCreate(final ArrayList<String> predictions) {

        addHandlerForSwitcher   (0,getString(R.string.predictions_tap));
        addHandlerForList(1000, predictions);
    }

    /**
     * After time ms, lists the guesses. A tap checks the guess against the saved keys and, if it
     * is new, opens the action-type menu for it. The tapped guess is captured as prediction and
     * becomes the key, or key prefix, for whatever is saved later. A duplicate shows an error and
     * goes to startDone without saving.
     */
    private void addHandlerForList( int time, final ArrayList<String> predictions ){

        // new Handler() binds to the calling thread's looper, here the main one, so run() executes
        // on the UI thread once the delay has passed.
        new Handler().postDelayed(new Runnable() {

            public void run() {

                /* Show the predictions to choose from */
                getListView().setVisibility(View.VISIBLE);

                // Replaces any earlier adapter. The rows are plain strings drawn by MyAdapter.
                mAdapter            = new MyAdapter(createActions.this, predictions);
                // setAbsListView is called before setAdapter because the wrapper needs the view
                // whose rows it animates in.
                AnimationAdapter animAdapter = new SwingRightInAnimationAdapter(mAdapter);
                animAdapter.setAbsListView(getListView());
                getListView().setAdapter(animAdapter);
                getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                        // Items are the guess strings, so toString returns the guess itself. For
                        // example, with guesses "open mail" and "open male", tapping row 1 gives
                        // "open male".
                        Object obj = adapterView.getItemAtPosition(position);
                        final String prediction = obj.toString();

                        /* Verify that the name given isn't duplicated */
                        if (!isDuplicated(prediction)) {

                            // A zero delay still posts, so the prompt changes only after this
                            // click handler returns.
                            addHandlerForSwitcher(0, getString(R.string.add_actions_for) + ": " + prediction);

                            // The order of these five entries fixes positions 0 to 4 in the switch
                            // below. Reordering them changes which branch a row opens.
                            final ArrayList<String> items = new ArrayList<String>();
                            items.add(getString(R.string.android_actions));
                            items.add(getString(R.string.gestures_application));
                            items.add(getString(R.string.gestures_call));
                            items.add(getString(R.string.gestures_sms));
                            items.add(getString(R.string.gestures_intents));

                            // Positions 0 to 6 here map to the stored values home, recent, wifi,
                            // data, bluetooth, sync and ringer in the switch below, so the two
                            // must be kept in step.
                            final ArrayList<String> buttons = new ArrayList<String>();
                            buttons.add(getString(R.string.gestures_action_home));
                            buttons.add(getString(R.string.gestures_action_recent));
                            buttons.add(getString(R.string.screen_state_wifi));
                            buttons.add(getString(R.string.screen_state_data));
                            buttons.add(getString(R.string.screen_state_bluetooth));
                            buttons.add(getString(R.string.screen_state_sync));
                            buttons.add(getString(R.string.gestures_action_ringer));

                            // Position 0 stores a blank new-mail action, and position 1 asks for a
                            // fixed address in a dialog.
                            final ArrayList<String> emailto = new ArrayList<String>();
                            emailto.add(getString(R.string.gestures_intents_new_email_blank));
                            emailto.add(getString(R.string.gestures_intents_new_email_prefix));

                            getListView().setVisibility(View.VISIBLE);

                            // This replaces the guess list, and with the listener set next it also
                            // replaces the guess click handler, so later taps are read as action
                            // types.
                            mAdapter = new MyAdapter(createActions.this, items);
                            AnimationAdapter animAdapter = new SwingRightInAnimationAdapter(mAdapter);
                            animAdapter.setAbsListView(getListView());
                            getListView().setAdapter(animAdapter);
                            getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                                    // position counts rows of the items list set just above. No
                                    // case matches any other value, and then nothing happens.
                                    switch (position) {

                                        /* Select an Android action */
                                        case 0:

                                            getListView().setVisibility(View.VISIBLE);

                                            // Swaps in the Android action list. The listener set
                                            // next replaces the action-type handler.
                                            mAdapter = new MyAdapter(createActions.this, buttons);
                                            AnimationAdapter animAdapter = new SwingRightInAnimationAdapter(mAdapter);
                                            animAdapter.setAbsListView(getListView());
                                            getListView().setAdapter(animAdapter);
                                            getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                                @Override
                                                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                                                    // Each case stores a fixed action word under the
                                                    // bare spoken name, shows the confirmation, fades
                                                    // the list out and schedules the add-another prompt.
                                                    switch (position) {

                                                        case 0:
                                                            // commit blocks until the value is written, so the
                                                            // key is in place before any later isDuplicated
                                                            // check.
                                                            actions.edit().putString(prediction  ,"home").commit();
                                                            // Any non-null third argument fades the list out and
                                                            // hides it. The letter itself is never examined.
                                                            addHandlerForSwitcher(0,prediction + " " + getString(R.string.actions_added),"a");
                                                            startDone();
                                                            break;

                                                        case 1:
                                                            actions.edit().putString(prediction  ,"recent").commit();
                                                            addHandlerForSwitcher(0,prediction + " " + getString(R.string.actions_added),"a");
                                                            startDone();
                                                            break;

                                                        case 2:
                                                            // Example: saying "wireless" and tapping the third
                                                            // row stores the key wireless with the value wifi.
                                                            actions.edit().putString(prediction  ,"wifi").commit();
                                                            addHandlerForSwitcher(0,prediction + " " + getString(R.string.actions_added),"a");
                                                            startDone();
                                                            break;

                                                        case 3:
                                                            actions.edit().putString(prediction  ,"data").commit();
                                                            addHandlerForSwitcher(0,prediction + " " + getString(R.string.actions_added),"a");
                                                            startDone();
                                                            break;

                                                        case 4:
                                                            actions.edit().putString(prediction  ,"bluetooth").commit();
                                                            addHandlerForSwitcher(0,prediction + " " + getString(R.string.actions_added),"a");
                                                            startDone();
                                                            break;

                                                        case 5:
                                                            actions.edit().putString(prediction  ,"sync").commit();
                                                            addHandlerForSwitcher(0,prediction + " " + getString(R.string.actions_added),"a");
                                                            startDone();
                                                            break;

                                                        case 6:
                                                            actions.edit().putString(prediction  ,"ringer").commit();
                                                            addHandlerForSwitcher(0,prediction + " " + getString(R.string.actions_added),"a");
                                                            startDone();
                                                            break;

                                                        default:
                                                            break;
                                                    }
                                                }
                                            });
                                            break;

                                        /* Select an application as the action */
                                        case 1:

                                            // The rows come from Utils.getInstalledApplication,
                                            // and the package manager is handed to the adapter
                                            // along with them.
                                            mAdapter = new AppInfoAdapter(createActions.this, Utils.getInstalledApplication(createActions.this), getPackageManager());

                                            AnimationAdapter animAdapterApps = new SwingRightInAnimationAdapter(mAdapter);
                                            animAdapterApps.setAbsListView(getListView());
                                            getListView().setAdapter(animAdapterApps);
                                            getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                                @Override
                                                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                                                    Object obj = adapterView.getItemAtPosition(position);
                                                    // The cast requires this adapter's items to be
                                                    // ApplicationInfo objects, seen through the
                                                    // animation wrapper.
                                                    ApplicationInfo entry = (ApplicationInfo) obj;

                                                    String pName = entry.packageName;

                                                    // Stored under the name plus _voicify_app, so it has
                                                    // its own key apart from the bare name. For example,
                                                    // saying "camera" stores the package under
                                                    // camera_voicify_app.
                                                    actions.edit().putString(prediction + "_voicify_app",pName).commit();

                                                    addHandlerForSwitcher(0,prediction + " "  + getString(R.string.actions_added),"a");

                                                    startDone();
                                                }
                                            });

                                            break;

                                        /* Make a call for the action */
                                        case 2:

                                            // A fresh list each time, so rows from an earlier call
                                            // or SMS pick do not linger.
                                            contactstock = new ArrayList<ContactStock>();

                                            // Phone rows are read from the generic Data table,
                                            // filtered by the phone MIME type and sorted by
                                            // display name, so a contact with two numbers yields
                                            // two rows. The query needs the READ_CONTACTS
                                            // permission.
                                            String col = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME;
                                            mCursor = managedQuery(
                                                    ContactsContract.Data.CONTENT_URI,
                                                    null,
                                                    ContactsContract.Data.MIMETYPE
                                                            + "='"
                                                            + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
                                                            + "'", null, col
                                                    + " ASC");

                                            // Column indexes are looked up once and reused for
                                            // every row.
                                            int nnumber = mCursor
                                                    .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                                            int ncname = mCursor
                                                    .getColumnIndex(col);
                                            while (mCursor.moveToNext()) {
                                                String phName = mCursor.getString(ncname);
                                                String phNumber = mCursor
                                                        .getString(nnumber);
                                                // Name and number are kept together so a tapped row
                                                // can give back its number.
                                                contactstock.add(new ContactStock(phName, phNumber));
                                            }

                                            mAdapter = new ContactListAdapter(createActions.this, contactstock);

                                            animAdapterApps = new SwingRightInAnimationAdapter(mAdapter);
                                            animAdapterApps.setAbsListView(getListView());
                                            getListView().setAdapter(animAdapterApps);
                                            getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

                                                @Override
                                                public void onItemClick(AdapterView<?> adapterView,
                                                                        View view, int position, long id) {

                                                    // Stores the number, not the contact name, under the
                                                    // name plus _voicify_call.
                                                    actions.edit().putString(prediction + "_voicify_call",contactstock.get(position).getNumber()).commit();

                                                    addHandlerForSwitcher(0,prediction + " "  + getString(R.string.actions_added),"a");

                                                    startDone();
                                                }
                                            });

                                            break;

                                        /* Send an SMS as the action */
                                        case 3:

                                            // Same query and list building as the call branch.
                                            // Only the adapter and the key suffix differ.
                                            contactstock = new ArrayList<ContactStock>();

                                            col = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME;
                                            mCursor = managedQuery(
                                                    ContactsContract.Data.CONTENT_URI,
                                                    null,
                                                    ContactsContract.Data.MIMETYPE
                                                            + "='"
                                                            + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
                                                            + "'", null, col
                                                    + " ASC");
                                            int number = mCursor
                                                    .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                                            int cname = mCursor
                                                    .getColumnIndex(col);
                                            while (mCursor.moveToNext()) {
                                                String phName = mCursor.getString(cname);
                                                String phNumber = mCursor
                                                        .getString(number);
                                                contactstock.add(new ContactStock(phName, phNumber));
                                            }

                                            mAdapter = new SMSListAdapter(createActions.this, contactstock);

                                            animAdapterApps = new SwingRightInAnimationAdapter(mAdapter);
                                            animAdapterApps.setAbsListView(getListView());
                                            getListView().setAdapter(animAdapterApps);
                                            getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

                                                @Override
                                                public void onItemClick(AdapterView<?> adapterView,
                                                                        View view, int position, long id) {

                                                    // The number goes under the name plus _voicify_sms.
                                                    actions.edit().putString(prediction + "_voicify_sms",contactstock.get(position).getNumber()).commit();
                                                    addHandlerForSwitcher(0,prediction + " " + getString(R.string.actions_added),"a");
                                                    startDone();
                                                }
                                            });

                                            break;

                                        /* Send an email as the action */
                                        case 4:

                                            getListView().setVisibility(View.VISIBLE);

                                            // Two rows: a blank new e-mail, or one addressed to a
                                            // typed address.
                                            mAdapter = new MyAdapter(createActions.this, emailto);

                                            AnimationAdapter animAdapterIntent = new SwingRightInAnimationAdapter(mAdapter);
                                            animAdapterIntent.setAbsListView(getListView());
                                            getListView().setAdapter(animAdapterIntent);
                                            getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                                @Override
                                                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                                                    switch (position) {

                                                        /* Blank new email */
                                                        case 0:
                                                            // A blank e-mail uses the bare name as its key, like
                                                            // the Android actions, with the value newmailintent.
                                                            actions.edit().putString(prediction  ,"newmailintent").commit();
                                                            addHandlerForSwitcher(0,prediction + " " + getString(R.string.actions_added),"a");
                                                            startDone();
                                                            break;
                                                        case 1:

                                                            // Inflated without a parent and then handed to the
                                                            // dialog. The layout must hold an EditText with the
                                                            // id editText.
                                                            final LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.edittext_layout, null);

                                                            // Uses the device-default dialog theme with no
                                                            // action bar and a minimum width.
                                                            final AlertDialog.Builder intentsBuilder = new AlertDialog.Builder(createActions.this, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar_MinWidth);

                                                            intentsBuilder.setTitle( getString(R.string.gestures_intents_new_email_prefix_title) );

                                                            final EditText editText = (EditText) layout.findViewById(R.id.editText);

                                                            // The e-mail variation only shapes the keyboard. The
                                                            // text is saved as typed, without any address check.
                                                            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

                                                            intentsBuilder.setView(layout);

                                                            // There is no cancel and no negative button, so OK
                                                            // is the only way to close the dialog.
                                                            intentsBuilder.setCancelable(false);
                                                            intentsBuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

                                                                public void onClick(DialogInterface dialogInterface, int which) {

                                                                    // An empty field stores nothing, and the e-mail
                                                                    // choices stay for another pick.
                                                                    if( editText.getText().length() != 0 ){
                                                                        // Saved exactly as entered, under the name plus
                                                                        // _voicify_fixemail.
                                                                        actions.edit().putString(prediction + "_voicify_fixemail", editText.getText().toString()).commit();
                                                                        addHandlerForSwitcher(0, prediction + " " + getString(R.string.actions_added), "a");
                                                                        startDone();
                                                                    }
                                                                }
                                                            });

                                                            AlertDialog alertIntents = intentsBuilder.create();
                                                            alertIntents.show();

                                                            break;

                                                        default:
                                                            break;
                                                    }
                                                }
                                            });
                                            break;
                                    }
                                }
                            });
                        }
                        else{

                            // The guess is already a key in the store. Nothing is saved, the list
                            // fades out, and the add-another prompt follows just as after a save.
                            addHandlerForSwitcher(0,getString(R.string.error_duplicate_name),"a");
                            startDone();
                        }
                    }
                });
            }
        }, time);
    }

    /**
     * Shows the same action-type menu as the guess path after time ms, for a name given directly.
     * No isDuplicated lookup runs on this path, so choosing an action whose key already exists
     * replaces the stored value when commit runs.
     */
    private void addHandlerForList( int time, final String prediction ){

        new Handler().postDelayed(new Runnable() {

            public void run() {

                /* Show the action types for the given name */
                getListView().setVisibility(View.VISIBLE);

                // The prompt names the target here because no pick step runs before this menu.
                addHandlerForSwitcher(0,getString(R.string.add_actions_for) + ": " + prediction);

                // Same three lists as the guess path. The positions in the switches below depend
                // on this order.
                final ArrayList<String> items = new ArrayList<String>();
                items.add(getString(R.string.android_actions));
                items.add(getString(R.string.gestures_application));
                items.add(getString(R.string.gestures_call));
                items.add(getString(R.string.gestures_sms));
                items.add(getString(R.string.gestures_intents));

                final ArrayList<String> buttons = new ArrayList<String>();
                buttons.add(getString(R.string.gestures_action_home));
                buttons.add(getString(R.string.gestures_action_recent));
                buttons.add(getString(R.string.screen_state_wifi));
                buttons.add(getString(R.string.screen_state_data));
                buttons.add(getString(R.string.screen_state_bluetooth));
                buttons.add(getString(R.string.screen_state_sync));
                buttons.add(getString(R.string.gestures_action_ringer));

                final ArrayList<String> emailto = new ArrayList<String>();
                emailto.add(getString(R.string.gestures_intents_new_email_blank));
                emailto.add(getString(R.string.gestures_intents_new_email_prefix));

                getListView().setVisibility(View.VISIBLE);

                // Replaces whatever the list held. The listener set next reads taps as action
                // types.
                mAdapter = new MyAdapter(createActions.this, items);
                AnimationAdapter animAdapter = new SwingRightInAnimationAdapter(mAdapter);
                animAdapter.setAbsListView(getListView());
                getListView().setAdapter(animAdapter);
                getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                        // Positions 0 to 4 follow the items list: Android action, application,
                        // call, SMS and e-mail.
                        switch (position) {

                            /* Select an Android action */
                            case 0:

                                getListView().setVisibility(View.VISIBLE);

                                // Swaps in the seven Android actions. Their order fixes the values
                                // stored by the switch below.
                                mAdapter = new MyAdapter(createActions.this, buttons);
                                AnimationAdapter animAdapter = new SwingRightInAnimationAdapter(mAdapter);
                                animAdapter.setAbsListView(getListView());
                                getListView().setAdapter(animAdapter);
                                getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                                        switch (position) {

                                            case 0:
                                                // Stores an action word under the bare name given to
                                                // the activity.
                                                actions.edit().putString(prediction  ,"home").commit();
                                                addHandlerForSwitcher(0,prediction + " " + getString(R.string.actions_added),"a");
                                                startDone();
                                                break;

                                            case 1:
                                                actions.edit().putString(prediction  ,"recent").commit();
                                                addHandlerForSwitcher(0,prediction + " " + getString(R.string.actions_added),"a");
                                                startDone();
                                                break;

                                            case 2:
                                                // Example: with action_create set to "hotspot",
                                                // tapping the third row stores hotspot with the
                                                // value wifi.
                                                actions.edit().putString(prediction  ,"wifi").commit();
                                                addHandlerForSwitcher(0,prediction + " " + getString(R.string.actions_added),"a");
                                                startDone();
                                                break;

                                            case 3:
                                                actions.edit().putString(prediction  ,"data").commit();
                                                addHandlerForSwitcher(0,prediction + " " + getString(R.string.actions_added),"a");
                                                startDone();
                                                break;

                                            case 4:
                                                actions.edit().putString(prediction  ,"bluetooth").commit();
                                                addHandlerForSwitcher(0,prediction + " " + getString(R.string.actions_added),"a");
                                                startDone();
                                                break;

                                            case 5:
                                                actions.edit().putString(prediction  ,"sync").commit();
                                                addHandlerForSwitcher(0,prediction + " " + getString(R.string.actions_added),"a");
                                                startDone();
                                                break;

                                            case 6:
                                                actions.edit().putString(prediction  ,"ringer").commit();
                                                addHandlerForSwitcher(0,prediction + " " + getString(R.string.actions_added),"a");
                                                startDone();
                                                break;

                                            default:
                                                break;
                                        }
                                    }
                                });
                                break;

                            /* Select an application as the action */
                            case 1:

                                // Same app list as the guess path. The listener below reads each
                                // item as an ApplicationInfo.
                                mAdapter = new AppInfoAdapter(createActions.this, Utils.getInstalledApplication(createActions.this), getPackageManager());

                                AnimationAdapter animAdapterApps = new SwingRightInAnimationAdapter(mAdapter);
                                animAdapterApps.setAbsListView(getListView());
                                getListView().setAdapter(animAdapterApps);
                                getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                                        Object obj = adapterView.getItemAtPosition(position);
                                        ApplicationInfo entry = (ApplicationInfo) obj;

                                        String pName = entry.packageName;

                                        // The package name goes under the name plus _voicify_app.
                                        actions.edit().putString(prediction + "_voicify_app",pName).commit();

                                        addHandlerForSwitcher(0,prediction + " "  + getString(R.string.actions_added),"a");

                                        startDone();
                                    }
                                });

                                break;

                            /* Make a call for the action */
                            case 2:

                                // Rebuilt on each pick, so the positions in the listener below
                                // refer to this query's rows only.
                                contactstock = new ArrayList<ContactStock>();

                                String col = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME;
                                // Phone rows sorted by display name, one row per number. This
                                // needs the READ_CONTACTS permission.
                                mCursor = managedQuery(
                                        ContactsContract.Data.CONTENT_URI,
                                        null,
                                        ContactsContract.Data.MIMETYPE
                                                + "='"
                                                + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
                                                + "'", null, col
                                        + " ASC");

                                int nnumber = mCursor
                                        .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                                int ncname = mCursor
                                        .getColumnIndex(col);
                                while (mCursor.moveToNext()) {
                                    String phName = mCursor.getString(ncname);
                                    String phNumber = mCursor
                                            .getString(nnumber);
                                    contactstock.add(new ContactStock(phName, phNumber));
                                }

                                mAdapter = new ContactListAdapter(createActions.this, contactstock);

                                animAdapterApps = new SwingRightInAnimationAdapter(mAdapter);
                                animAdapterApps.setAbsListView(getListView());
                                getListView().setAdapter(animAdapterApps);
                                getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

                                    @Override
                                    public void onItemClick(AdapterView<?> adapterView,
                                                            View view, int position, long id) {

                                        // The tapped position indexes contactstock, and its number
                                        // goes under the name plus _voicify_call.
                                        actions.edit().putString(prediction + "_voicify_call",contactstock.get(position).getNumber()).commit();

                                        addHandlerForSwitcher(0,prediction + " "  + getString(R.string.actions_added),"a");

                                        startDone();
                                    }
                                });

                                break;

                            /* Send an SMS as the action */
                            case 3:

                                // Same query as the call branch, feeding the SMS adapter instead.
                                contactstock = new ArrayList<ContactStock>();

                                col = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME;
                                mCursor = managedQuery(
                                        ContactsContract.Data.CONTENT_URI,
                                        null,
                                        ContactsContract.Data.MIMETYPE
                                                + "='"
                                                + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
                                                + "'", null, col
                                        + " ASC");
                                int number = mCursor
                                        .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                                int cname = mCursor
                                        .getColumnIndex(col);
                                while (mCursor.moveToNext()) {
                                    String phName = mCursor.getString(cname);
                                    String phNumber = mCursor
                                            .getString(number);
                                    contactstock.add(new ContactStock(phName, phNumber));
                                }

                                mAdapter = new SMSListAdapter(createActions.this, contactstock);

                                animAdapterApps = new SwingRightInAnimationAdapter(mAdapter);
                                animAdapterApps.setAbsListView(getListView());
                                getListView().setAdapter(animAdapterApps);
                                getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

                                    @Override
                                    public void onItemClick(AdapterView<?> adapterView,
                                                            View view, int position, long id) {

                                        // The number goes under the name plus _voicify_sms.
                                        actions.edit().putString(prediction + "_voicify_sms",contactstock.get(position).getNumber()).commit();
                                        addHandlerForSwitcher(0,prediction + " " + getString(R.string.actions_added),"a");
                                        startDone();
                                    }
                                });

                                break;

                            /* Send an email as the action */
                            case 4:

                                getListView().setVisibility(View.VISIBLE);

                                // Two e-mail choices, listed in the order emailto was filled.
                                mAdapter = new MyAdapter(createActions.this, emailto);

                                AnimationAdapter animAdapterIntent = new SwingRightInAnimationAdapter(mAdapter);
                                animAdapterIntent.setAbsListView(getListView());
                                getListView().setAdapter(animAdapterIntent);
                                getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                                        switch (position) {

                                            /* Blank new email */
                                            case 0:
                                                // Bare-name key with the value newmailintent,
                                                // matching the guess path.
                                                actions.edit().putString(prediction  ,"newmailintent").commit();
                                                addHandlerForSwitcher(0,prediction + " " + getString(R.string.actions_added),"a");
                                                startDone();
                                                break;
                                            case 1:

                                                // The layout must contain an EditText with the id
                                                // editText, which is looked up just below.
                                                final LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.edittext_layout, null);

                                                final AlertDialog.Builder intentsBuilder = new AlertDialog.Builder(createActions.this, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar_MinWidth);

                                                intentsBuilder.setTitle(getString(R.string.gestures_intents_new_email_prefix_title));

                                                final EditText editText = (EditText) layout.findViewById(R.id.editText);

                                                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

                                                intentsBuilder.setView(layout);

                                                // OK is the only button and the dialog cannot be
                                                // cancelled, so an empty field leaves the e-mail
                                                // rows in place for another tap.
                                                intentsBuilder.setCancelable(false);
                                                intentsBuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

                                                    public void onClick(DialogInterface dialogInterface, int which) {

                                                        if( editText.getText().length() != 0 ){
                                                            // Saved as typed under the name plus
                                                            // _voicify_fixemail.
                                                            actions.edit().putString(prediction + "_voicify_fixemail", editText.getText().toString()).commit();
                                                            addHandlerForSwitcher(0, prediction + " " + getString(R.string.actions_added), "a");
                                                            startDone();
                                                        }
                                                    }
                                                });

                                                AlertDialog alertIntents = intentsBuilder.create();
                                                alertIntents.show();

                                                break;

                                            default:
                                                break;
                                        }
                                    }
                                });
                                break;
                        }
                    }
                });
            }
        }, time);
    }

    /**
     * Schedules the add-another prompt at 4000 ms and both buttons at 4500 ms, so the confirmation
     * stays up for four seconds first. The listeners are attached at once, but the buttons can
     * only be tapped once they are visible. Yes starts a voice round, and No leaves the activity.
     */
    private void startDone(){

        addHandlerForSwitcher       ( 4000, getString(R.string.add_another));
        addHandlerForVisibility     ( 4500, mYes                     , View.VISIBLE);
        addHandlerForVisibility     ( 4500, mNo                      , View.VISIBLE);

        mYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                startVoiceRound();
            }
        });

        mNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This calls the class's own onBackPressed override, which plays the slide
                // transition and finishes.
                onBackPressed();
                finish();
            }
        });
    }

    /**
     * Hides the buttons and launches the system speech recognizer. Its results come back to
     * onActivityResult under CREATE_ACTIONS.
     */
    private void startVoiceRound(){

        // The buttons are visible only after startDone. Hiding both resets the screen for the next
        // round.
        if(mYes.getVisibility() == View.VISIBLE) {

            mYes.setVisibility(View.GONE);
            mNo.setVisibility(View.GONE);
        }

        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

        // Specify the calling package to identify your application
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getClass().getPackage()
                .getName());
        /* Specify the recognition model for this request */
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
        /* Specify how many results you want to receive.
         * The results will be sorted from highest to lowest confidence. */
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 10);

        // If no activity handles ACTION_RECOGNIZE_SPEECH, startActivityForResult throws
        // ActivityNotFoundException.
        startActivityForResult(intent, CREATE_ACTIONS);

        // Runs as soon as the launch call returns, while the recognizer is still starting.
        apps = Utils.getInstalledApplication(this);
    }

    /**
     * Handles only a successful recognizer result with CREATE_ACTIONS. Each guess is lowercased,
     * and the list restarts the pick flow. A cancelled round, or any other request code, does
     * nothing here and leaves the screen with both buttons hidden.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == CREATE_ACTIONS && resultCode == RESULT_OK) {

            // Up to ten guesses, as requested through EXTRA_MAX_RESULTS, with the best first.
            ArrayList<String> textMatchList = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

            ArrayList<String> finalList = new ArrayList<String>();

            if (textMatchList != null) {

                // toLowerCase uses the default locale. For example, "Open Mail" becomes "open
                // mail", which is the key then checked and saved.
                for( String match : textMatchList )
                    finalList.add(match.toLowerCase());

                startCreate( finalList );
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Posts only a text change after time ms, and leaves the list as it is.
     */
    private void addHandlerForSwitcher( int time, final String what ){

        new Handler().postDelayed(new Runnable() {
            public void run() {

                textSwitcher.setText(what);
            }
        }, time);
    }

    /**
     * Sets the text after time ms and, when animate is non-null, fades the list out and hides it
     * when the fade ends.
     */
    private void addHandlerForSwitcher( int time, final String what, final String animate ){

        // Each call loads its own instance, so listeners do not stack.
        final Animation animFadeout = AnimationUtils.loadAnimation(this,
                R.anim.fadeout);

        if(animFadeout != null) {
            animFadeout.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {

                    // A view animation does not change visibility by itself, so the list is hidden
                    // here once the fade has played.
                    getListView().setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }

        new Handler().postDelayed(new Runnable() {
            public void run() {

                textSwitcher.setText(what);

                if( animate != null ) {

                    getListView().startAnimation(animFadeout);

                }
            }
        }, time);
    }

    /**
     * Sets the text and image after time ms and fades the image in. The image is marked visible
     * when the fade ends, so it stays on screen afterwards.
     */
    private void addHandlerForSwitcher( int time, final String what, final int drawable ){

        final Animation animFadein = AnimationUtils.loadAnimation(this,
                R.anim.fadein);

        if(animFadein != null) {
            animFadein.setAnimationListener(new Animation.AnimationListener() {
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

        new Handler().postDelayed(new Runnable() {
            public void run() {

                textSwitcher.setText(what);
                mMsgImg.setImageResource(
                        drawable
                );

                mMsgImg.startAnimation(animFadein);
            }
        }, time);
    }

    /**
     * Launches speech recognition after a delay with the caller's request code. onActivityResult
     * handles only CREATE_ACTIONS. Nothing starts if this activity was closed meanwhile.
     */
    private void addHandlerForVoice( int time, final int requestCode ){

        new Handler().postDelayed(new Runnable() {
            public void run() {

                // Same extras as startVoiceRound, so results look the same whichever method
                // launched the recognizer.
                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

                // Specify the calling package to identify your application
                intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getClass().getPackage()
                        .getName());
                /* Specify the recognition model for this request */
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
                /* Specify how many results you want to receive.
                 * The results will be sorted from highest to lowest confidence. */
                intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 10);

                if (!isFinishing()) startActivityForResult(intent, requestCode);
            }
        }, time);
    }

    /**
     * Sets a view's visibility after time ms. startDone uses it to reveal the yes and no buttons.
     */
    private void addHandlerForVisibility( int time, final View view, final int visibility ){

        new Handler().postDelayed(new Runnable() {
            public void run() {

                view.setVisibility(visibility);
            }
        }, time);
    }

    /**
     * Opens MainActivity after a delay, unless this activity was closed meanwhile. This activity is
     * not finished here.
     */
    private void callIntentHandler( int time ){

        new Handler().postDelayed(new Runnable() {

            public void run() {

                if (!isFinishing()) startActivity(new Intent( createActions.this, MainActivity.class));

            }
        }, time);
    }

    /**
     * Styles a switcher child: pearl colour, all caps and size 35, which the one-argument
     * setTextSize reads as scaled pixels.
     */
    private void setTextView(TextView textView){

        textView.setTextColor   (getResources().getColor(R.color.pearl));
        textView.setAllCaps     (true);
        textView.setTextSize    (35F);
        textView.setGravity     (Gravity.CENTER_HORIZONTAL);
        // This call replaces the gravity set just above, so the text is centred both horizontally
        // and vertically.
        textView.setGravity     (Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
    }

    /**
     * Every step reaches the shared list through this accessor.
     */
    public ListView getListView() {
        return mListView;
    }

    /**
     * Shows each string in one row inflated from list_row_nodiv. That layout's root must be a
     * TextView, because both recycled and new rows are cast to one.
     */
    private static class MyAdapter extends ArrayAdapter<String> {

        private Context mContext;

        public MyAdapter(Context context, ArrayList<String> items) {
            super(items);
            mContext = context;
        }

        @Override
        public long getItemId(int i) {
            // Ids come from the string's hash, so two equal strings share an id.
            return getItem(i).hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as it is, and only its text is replaced.
            TextView tv = (TextView) convertView;
            if (tv == null) {
                tv = (TextView) LayoutInflater.from(mContext).inflate(R.layout.list_row_nodiv, parent, false);
            }
            tv.setText(getItem(position));
            return tv;

        }
    }

    /**
     * Home in the action bar leaves the same way as Back: a slide-out transition, then finish.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                super.onBackPressed();
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * super.onBackPressed finishes by default. The overridePendingTransition call right after it
     * sets the slide used for that exit.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
        finish();
    }

    /**
     * True when the name is already a key. Only the bare name is looked up, which is the key
     * written by the Android actions and the blank e-mail choice. A name stored only under a
     * suffix key, such as camera_voicify_app, is not found by this lookup.
     */
    private boolean isDuplicated( String name ){

        return actions.contains(name);
    }
}
