/*
 * Runs VoicifyResultActivity on phrases delivered as a recognizer result, with actions stored in
 * "voicify_actions" and switches in "voicify_prefs", and checks what each stored value leads to.
 * Values toggle the ringer, wifi, bluetooth or sync, or start home, mail, app, sms, call or
 * web-search intents. When several phrases come back, a list dialog appears and its pick is
 * dispatched the same way; a pick that matches nothing gets an offer to create an action.
 * Recognizer errors show a toast and close the activity, and cancel just closes it.
 */
package com.welrotor.android.voicify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.SearchManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.speech.RecognizerIntent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VoiceCommandTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences actions = app.getSharedPreferences("voicify_actions", Context.MODE_PRIVATE);
    private final SharedPreferences prefs = app.getSharedPreferences("voicify_prefs", Context.MODE_PRIVATE);

    /** Stores one action, then says the phrases to the voice command. */
    private Activity say(String key, String value, String... phrases) {
        // Clearing first makes the given key the only action, so a phrase can only match that key.
        actions.edit().clear().putString(key, value).commit();
        return voice(phrases);
    }

    /** Says the phrases to the voice command, with the store as it is. */
    private Activity voice(String... phrases) {
        // Each call builds a fresh activity and answers its recognizer request with RESULT_OK and
        // the phrases in order.
        Activity activity = Robolectric.buildActivity(VoicifyResultActivity.class).setup().get();
        Device.answer(activity, Activity.RESULT_OK, phrases);
        return activity;
    }

    private Intent started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void theRingerCyclesSilentNormalVibrate() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        // Starting from silent, three "ring" commands step the ringer silent, normal, vibrate,
        // then silent again, and the activity finishes after the first run.
        assertTrue(say("ring", "ringer", "ring").isFinishing());
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        say("ring", "ringer", "ring");
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        say("ring", "ringer", "ring");
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
    }

    @Test
    public void wifiBluetoothAndSyncToggle() {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
        say("wireless", "wifi", "wireless");
        // The wifi value turns wifi on from off.
        assertTrue(wifi.isWifiEnabled());

        // The adapter's starting state is not fixed, so only the flip is checked.
        boolean bluetooth = BluetoothAdapter.getDefaultAdapter().isEnabled();
        say("blue", "bluetooth", "blue");
        assertEquals(!bluetooth, BluetoothAdapter.getDefaultAdapter().isEnabled());

        ContentResolver.setMasterSyncAutomatically(false);
        say("sync", "sync", "sync");
        // Master sync flips from false to true, then back to false.
        assertTrue(ContentResolver.getMasterSyncAutomatically());
        say("sync", "sync", "sync");
        assertFalse(ContentResolver.getMasterSyncAutomatically());
    }

    @Test
    public void homeRecentAndDataReachTheirCalls() {
        say("go home", "home", "go home");
        // Home is started through the application, so the looper must run before the start shows
        // up there.
        Device.idle(0);
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

        // The SDK 35 host's status-bar service has no toggleRecentApps: the locator's proxy is reached.
        try {
            say("recent", "recent", "recent");
            throw new AssertionError("toggleRecentApps was found");
        } catch (RuntimeException e) {
            // The recent action's reflective call throws a RuntimeException whose cause is a
            // NoSuchMethodException, and the test expects that.
            assertTrue(e.getCause() instanceof NoSuchMethodException);
        }
        // A connected mobile network: data is to be turned off.
        ShadowConnectivityManager networks = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        // Mobile is marked connected and wifi disconnected, each with a type name. With those
        // network states the data action only needs to end by finishing the activity.
        for (int type : new int[] {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                    type == ConnectivityManager.TYPE_MOBILE ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
            // Robolectric leaves the type name null, where a device names it.
            ReflectionHelpers.setField(info, "mTypeName", type == ConnectivityManager.TYPE_MOBILE ? "MOBILE" : "WIFI");
            networks.setNetworkInfo(type, info);
        }
        assertTrue(say("data", "data", "data").isFinishing());
    }

    @Test
    public void mailAppSmsAndCallActionsStartTheirIntents() {
        // newmailintent opens a mailto with no address, subject or body.
        assertEquals("mailto:?subject=&body=", started(say("write", "newmailintent", "write")).getData().toString());
        Intent mail = started(say("mail bob_voicify_fixemail", "bob@example.com", "mail bob"));
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The fixemail value is the address, percent-encoded in the URI, so "@" becomes "%40".
        assertEquals("mailto:bob%40example.com?subject=&body=", mail.getData().toString());
        VoicifyResultActivity.email(app, "", "hi there", "a&b");
        // The subject and body are encoded, space as "%20" and "&" as "%26", so "a&b" cannot split
        // the query.
        assertEquals("mailto:?subject=hi%20there&body=a%26b", shadowOf(app).getNextStartedActivity().getData().toString());

        Device.installApp("com.example.maps", "Maps");
        assertEquals("com.example.maps", started(say("maps_voicify_app", "com.example.maps", "maps")).getComponent().getPackageName());
        // An app key whose package is not installed starts nothing, and the activity still
        // finishes.
        assertTrue(say("gone_voicify_app", "com.example.uninstalled", "gone").isFinishing());

        Intent sms = started(say("text ann_voicify_sms", "333 111 2222", "text ann"));
        // Spaces are dropped from the stored number: "333 111 2222" becomes "3331112222".
        assertEquals("smsto:3331112222", sms.getData().toString());
        Intent call = started(say("call bob_voicify_call", "444 555 6666", "call bob"));
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:4445556666", call.getData().toString());
    }

    @Test
    public void theSearchKeywordSearchesTheRestWhenSearchIsOn() {
        Activity off = say("lights", "wifi", "search cats");
        // With search off, "search cats" matches nothing, so a no_action_found dialog opens and
        // the activity stays open.
        assertEquals(app.getString(R.string.no_action_found), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertFalse(off.isFinishing());

        prefs.edit().putInt("search", 1).commit();
        // With search set to 1, the default keyword "search" is cut from the phrase and the rest,
        // "cats", becomes the query.
        Intent search = started(say("lights", "wifi", "search cats"));
        assertEquals(Intent.ACTION_WEB_SEARCH, search.getAction());
        assertEquals("cats", search.getStringExtra(SearchManager.QUERY));

        prefs.edit().putString("search_keyword", "find").commit();
        // A stored search_keyword replaces the default, so "find dogs" searches for "dogs".
        assertEquals("dogs", started(say("lights", "wifi", "find dogs")).getStringExtra(SearchManager.QUERY));
    }

    @Test
    public void anAlternativePickedFromTheDialogIsDispatchedTheSameWay() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        Activity activity = say("ring", "ringer", "rink", "ring");
        // Two phrases give a choice list, and picking index 1, "ring", runs the ringer action just
        // as a direct match would.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertTrue(activity.isFinishing());

        prefs.edit().putInt("search", 1).commit();
        activity = say("ring", "ringer", "sirch cats", "search cats");
        // Picking "search cats" from the list runs a web search for "cats".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent search = started(activity);
        assertEquals(Intent.ACTION_WEB_SEARCH, search.getAction());
        assertEquals("cats", search.getStringExtra(SearchManager.QUERY));
    }

    @Test
    public void anUnknownPickIsOfferedForCreation() {
        Activity activity = say("ring", "ringer", "rink", "open maps");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        // A pick that matches no action and is not a search brings an offer made of
        // dialog_create_msg plus the phrase. Yes opens createActions with the phrase under
        // "action_create" and finishes the activity.
        assertEquals(app.getString(R.string.dialog_create_msg) + " open maps", shadowOf(offer).getMessage());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.idle(0);
        Intent create = started(activity);
        assertEquals(createActions.class.getName(), create.getComponent().getClassName());
        assertEquals("open maps", create.getStringExtra("action_create"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void eachPhraseGetsOneActionOrOneNoMatchAnswerWhateverTheStore() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        actions.edit().clear().putString("go home", "home").putString("ring", "ringer").putString("blue", "bluetooth")
                .putString("sync", "sync").putString("write", "newmailintent").putString("maps_voicify_app", "com.example.maps").commit();
        assertTrue(voice("ring").isFinishing());
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        // A single phrase that matches runs its action directly, and no dialog is shown.
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());

        voice("flip the table", "flip a table");
        // Two phrases that match nothing give one dialog listing both. Picking "flip a table"
        // opens a second dialog that offers to create it.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, choices.getListView().getAdapter().getCount());
        shadowOf(choices).clickOnItem(1);
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        assertEquals(app.getString(R.string.dialog_create_msg) + " flip a table", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        actions.edit().clear().commit();
        prefs.edit().putInt("search", 1).commit();
        // With an empty store and search on, a search phrase still searches, while any other
        // phrase gets the no_action_found dialog.
        Activity searching = voice("search cats");
        assertEquals("cats", started(searching).getStringExtra(SearchManager.QUERY));
        voice("hello there");
        assertEquals(app.getString(R.string.no_action_found), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void recognizerErrorsToastAndCloseAndCancelCloses() {
        int[] codes = {RecognizerIntent.RESULT_AUDIO_ERROR, RecognizerIntent.RESULT_CLIENT_ERROR,
                RecognizerIntent.RESULT_NETWORK_ERROR, RecognizerIntent.RESULT_NO_MATCH, RecognizerIntent.RESULT_SERVER_ERROR};
        String[] toasts = {"Audio Error", "Client Error", "Network Error", "No Match", "Server Error"};
        // Codes and toast texts pair up by index. Each error shows its toast and finishes the
        // activity.
        for (int i = 0; i < codes.length; i++) {
            Activity activity = Robolectric.buildActivity(VoicifyResultActivity.class).setup().get();
            Device.answer(activity, codes[i]);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertTrue(activity.isFinishing());
        }
        Activity activity = Robolectric.buildActivity(VoicifyResultActivity.class).setup().get();
        Device.answer(activity, Activity.RESULT_CANCELED);
        assertTrue(activity.isFinishing());
        // Cancel finishes the activity without opening any dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
