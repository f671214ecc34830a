/*
 * Listens for one spoken phrase as soon as the activity is created and runs the action stored for
 * it. onCreate opens the voicify_actions and voicify_prefs stores and calls speak, and the
 * recognizer's answer comes back to onActivityResult. The top alternative is matched against the
 * action keys that checkActions reloads just before each match. A hit toggles a device setting,
 * launches an app, or opens mail, SMS or a call. A miss either starts a web search or shows a
 * dialog of every alternative, and the picked one goes through checkPickedPhrase under the same
 * rules.
 */
package com.welrotor.android.voicify;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.welrotor.android.voicify.utils.ServiceLocator;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;

/**
 * Sets no content view, so all the user sees are the recognizer, toasts and dialogs.
 */
public class VoicifyResultActivity extends Activity {

	/**
	 * Passed to startActivityForResult in speak and compared in onActivityResult, so only the
	 * recognizer's result is dispatched.
	 */
	private static final int VOICE_RECOGNITION_REQUEST_CODE = 1001;
	/**
	 * Action store whose keys are phrases, bare or followed by a type suffix such as _voicify_app,
	 * and whose string values name a built-in action or hold a package, number or address.
	 */
	private SharedPreferences actions;
	/**
	 * Settings for the search fallback: search_keyword (default "search") and the int search,
	 * which must be nonzero to enable it.
	 */
	private SharedPreferences prefs;
	/**
	 * Snapshot of every entry in the action store, refreshed by checkActions.
	 */
	private Map<String, ?> keys;
	/**
	 * Keys of that snapshot, which both matching loops walk in map order.
	 */
	private ArrayList<String> props;
	/**
	 * Each value's toString, at the same index as its key in props.
	 */
	private ArrayList<String> values;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both stores are opened before speak so they are set by the time its result is delivered.
		actions = this.getSharedPreferences("voicify_actions", Context.MODE_PRIVATE);
		prefs = this.getSharedPreferences("voicify_prefs", Context.MODE_PRIVATE);
		speak();
	}


	/**
	 * Replaces props and values with fresh lists built from a new snapshot, so keys added or
	 * deleted since the last call are seen.
	 */
	private void checkActions() {
		keys = actions.getAll();
		props = new ArrayList<String>();
		values = new ArrayList<String>();
		if (keys != null) {
			for (Map.Entry<String, ?> entry : keys.entrySet()) {
				props.add(entry.getKey());
				values.add(entry.getValue().toString());
			}
		}

	}



	/**
	 * Starts speech recognition; the results arrive in onActivityResult
	 */
	public void speak() {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		// The calling package is taken from this class's own Java package.
		intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, this.getClass().getPackage().getName());
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);

		// Up to ten alternatives come back, and the fallback dialog can list all of them.
		int maxResults=10;
		intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, maxResults);
		startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);

	}

	@Override  
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// finish() does not return, so the rest of the method still runs, and no result-code
		// branch below handles a cancel.
		if (resultCode==RESULT_CANCELED)
			finish();
		// Device state is read once, before dispatch; the toggles below flip these snapshots, so
		// syncEnabled, for example, is the value from before any change.
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);	
		NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		WifiManager wifiManager = (WifiManager) getSystemService(android.content.Context.WIFI_SERVICE);
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		boolean syncEnabled = ContentResolver.getMasterSyncAutomatically();
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		if (requestCode == VOICE_RECOGNITION_REQUEST_CODE){
			if (resultCode == RESULT_OK){
				ArrayList<String> textMatchList = data
						.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);


				// Reloads the keys so the match sees the current store.
				checkActions();
				// A null or empty result list skips all dispatch, and the activity is not finished
				// here.
				if (textMatchList != null && !textMatchList.isEmpty()){

					// A stored key matches the top phrase exactly or once one type suffix is
					// stripped. For example, key "open mail_voicify_app" matches the phrase "open
					// mail". The first matching key runs its action and ends the loop.
					boolean matched = false;
					for (String str : props) {
						// These four lookups use the spoken phrase plus each suffix, not the loop
						// key, so they yield the same values on every pass.
						String appPkg = actions.getString(textMatchList.get(0)+"_voicify_app","");
						String sms = actions.getString(textMatchList.get(0)+"_voicify_sms","");
						String call = actions.getString(textMatchList.get(0)+"_voicify_call","");
						String fixmail1 = actions.getString(textMatchList.get(0)+"_voicify_fixemail","");
						// replace strips the suffix wherever it occurs in the key, not only at its
						// end.
						if(textMatchList.get(0).equals(str) || textMatchList.get(0).equals(str.replace("_voicify_app", "")) || 
								textMatchList.get(0).equals(str.replace("_voicify_sms", "")) || textMatchList.get(0).equals(str.replace("_voicify_call", "")) || 
								textMatchList.get(0).equals(str.replace("_voicify_fixemail", ""))){
							matched = true;
							// The value of the matched key decides the branch; matches() needs the
							// whole string to fit, so "home" is chosen only for exactly "home".
							String action = actions.getString(str, "");
							if (action.matches("home")){
								sendBroadcast(new Intent("com.welrotor.android.voicify.FIRE_HOME"));
								finish();
							} else if (action.matches("recent")){
								toggleRecentApps();
								finish();
							} else if (action.matches("wifi")) {
								// Decided by connection, not by whether Wi-Fi is on: connected
								// disables it, anything else enables it, and a null info changes
								// nothing.
								if (mWifi != null) {
									if (mWifi.isConnected()) {
										wifiManager.setWifiEnabled(false);
									} else {
										wifiManager.setWifiEnabled(true);
									}
								}
								finish();
							} else if (action.matches("data")) {
								// If any network typed MOBILE is connected, mobile data is
								// switched off, otherwise on; reflection failures are printed and
								// the activity still finishes.
								if(haveMobileConnection(this)) {
									try {
										setMobileDataDisabled(this);
									} catch (NoSuchMethodException e) {
										e.printStackTrace();
									} catch (InvocationTargetException e) {
										e.printStackTrace();
									} catch (IllegalAccessException e) {
										e.printStackTrace();
									}
								} else {
									try {
										setMobileDataEnabled(this);
									} catch (NoSuchMethodException e) {
										e.printStackTrace();
									} catch (InvocationTargetException e) {
										e.printStackTrace();
									} catch (IllegalAccessException e) {
										e.printStackTrace();
									}
								}
								finish();
							}  else if (action.matches("bluetooth")) {
								// Flips the adapter state read before dispatch.
								if (mBluetoothAdapter.isEnabled()) {
									mBluetoothAdapter.disable();
								} else {
									mBluetoothAdapter.enable();
								}
								finish();
							}  else if (action.matches("sync")) {
								// Sets master sync to the opposite of the snapshot.
								if (syncEnabled) {
									ContentResolver.setMasterSyncAutomatically(false);
								} else {
									ContentResolver.setMasterSyncAutomatically(true);
								}
								finish();
							} else if (action.matches("ringer")) {
								// cycles silent -> normal -> vibrate -> silent
								switch (am.getRingerMode()) {
								case AudioManager.RINGER_MODE_SILENT:
									am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
									break;
								case AudioManager.RINGER_MODE_NORMAL:
									am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
									break;
								case AudioManager.RINGER_MODE_VIBRATE:
									am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
									break;
								}
								finish();
							} else if (action.matches("newmailintent")) {
								// With empty strings, email builds the URI
								// "mailto:?subject=&body=", opening a blank message.
								email(this, "",  "", ""); 
								finish();
							} else if(!fixmail1.isEmpty()){
								email(this,fixmail1,  "", ""); 
								finish();
							}
							else if (!appPkg.isEmpty()) {//apro app
								Intent launchIntent = this.getPackageManager().getLaunchIntentForPackage(appPkg);
								// An uninstalled package has no launch intent, and then nothing is started.
								if (launchIntent != null) startActivity(launchIntent);
								finish();
							} else if (! sms.isEmpty()) {
								
								// Spaces are removed, so "555 123 4567" becomes
								// "smsto:5551234567".
								String uri1 = "smsto:" + sms.replace(" ", "");
								Intent i1 = new Intent(Intent.ACTION_SENDTO, Uri.parse(uri1));
								i1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(i1);
								finish();
							} else if (!call.isEmpty()) {
								// ACTION_CALL dials at once rather than opening the dialer, which
								// needs the CALL_PHONE permission.
								Intent intent1 = new Intent(Intent.ACTION_CALL);
								intent1.setData(Uri.parse("tel:" + call.replace(" ", "")));
								intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(intent1);
								finish();
							}
							// Stops at the first matching key even when no branch ran; matched
							// stays true, so neither search nor the dialog follows and the
							// activity is not finished.
							break;
						}

					}
					if (!matched) {
						// Needs the keyword followed by a space anywhere in the phrase: with
						// keyword "search", "search pizza near me" sends the query "pizza near
						// me".
						if (textMatchList.get(0).contains(prefs.getString("search_keyword", "search") + " ") && prefs.getInt("search", 0) != 0 ) {
							String search = textMatchList.get(0);
							// replace removes every occurrence of keyword plus space, not only the
							// leading one.
							search = search.replace(prefs.getString("search_keyword", "search") + " ", "");
							Intent intent1 = new Intent(Intent.ACTION_WEB_SEARCH);
							intent1.putExtra(SearchManager.QUERY, search);
							startActivity(intent1);
							finish();
						} else {
							// With no match, the dialog lists every alternative, and picking
							// one reruns matching through checkPickedPhrase.
							AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
							builderSingle.setIcon(R.drawable.ic_launcher);
							builderSingle.setTitle(R.string.no_action_found);
							// Alternatives are added in the recognizer's order, so the top one
							// comes first.
							for (String s : textMatchList) {
								arrayAdapter.add(s);
							}

							builderSingle.setNegativeButton(this.getString(R.string.cancel), new android.content.DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									finish();

								}
							});

							builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
									dialog.dismiss();
									// The tapped row's text is rematched; its result decides
									// whether the activity finishes.
									String strName = arrayAdapter.getItem(which);
									checkPickedPhrase(strName);
								}
							});
							builderSingle.show();
						}
					}
				}
			} else if (resultCode == RecognizerIntent.RESULT_AUDIO_ERROR)	{
				// Each recognizer error shows a toast and closes the activity.
				showToastMessage("Audio Error");
				finish();
			} else if (resultCode == RecognizerIntent.RESULT_CLIENT_ERROR)	{
				showToastMessage("Client Error");
				finish();
			} else if (resultCode == RecognizerIntent.RESULT_NETWORK_ERROR) {
				showToastMessage("Network Error");
				finish();
			}
			else if (resultCode == RecognizerIntent.RESULT_NO_MATCH) {
				showToastMessage("No Match");
				finish();
			} else if (resultCode == RecognizerIntent.RESULT_SERVER_ERROR){
				showToastMessage("Server Error");
				finish();
			}
		}
		// Runs after every path, including the ones that already called finish().
		super.onActivityResult(requestCode, resultCode, data);
	}
	void showToastMessage(String message){
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}
	/**
	 * Looks up toggleRecentApps by name on the class of the object ServiceLocator returns and
	 * invokes it; every lookup or invocation error is rethrown unchecked and leaves the caller.
	 */
	private void toggleRecentApps() {
		Object statusBarService = ServiceLocator.getServiceStub("statusbar", "com.android.internal.statusbar.IStatusBarService$Stub");
		Method showRecentApps;
		try {

			// recent apps
			showRecentApps = statusBarService.getClass().getMethod("toggleRecentApps");
		} catch (SecurityException e) {
			throw new RuntimeException(e);
		} catch (NoSuchMethodException e) {
			throw new RuntimeException(e);
		}

		try {
			showRecentApps.invoke(statusBarService);
		} catch (IllegalArgumentException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e);
		}
	}
	/**
	 * Scans every network, compares type names without case, and returns true if any MOBILE
	 * network is connected; false when none is.
	 */
	private boolean haveMobileConnection(Context c) {
		boolean haveConnectedMobile = false;
		ConnectivityManager cm = (ConnectivityManager) c
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] netInfo = cm.getAllNetworkInfo();
		for (NetworkInfo ni : netInfo) {
			if (ni.getTypeName().equalsIgnoreCase("MOBILE"))

				if (ni.isConnected())
					haveConnectedMobile = true;
		}

		return haveConnectedMobile;
	}  

	/**
	 * Calls ConnectivityManager's declared setMobileDataEnabled(boolean) through reflection with
	 * true; its exceptions go to the caller, which prints them.
	 */
	private void setMobileDataEnabled(Context context) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
		final ConnectivityManager dataManager  = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		final Method dataMtd = ConnectivityManager.class.getDeclaredMethod("setMobileDataEnabled", boolean.class);
		dataMtd.setAccessible(true);
		dataMtd.invoke(dataManager, true);
	}
	/**
	 * Same reflective call with false.
	 */
	private void setMobileDataDisabled(Context context) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
		final ConnectivityManager dataManager  = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		final Method dataMtd = ConnectivityManager.class.getDeclaredMethod("setMobileDataEnabled", boolean.class);
		dataMtd.setAccessible(false);
		dataMtd.invoke(dataManager, false);
	}
	/**
	 * Each part is URI-encoded; subject is appended only when non-null and body only when subject
	 * is too, so email(ctx, "a@b", null, "x") gives "mailto:a%40b".
	 */
	public static void email(Context context, String emailTo, String subject, String body) {
		StringBuilder uri = new StringBuilder("mailto:" + Uri.encode(emailTo));
		if (subject != null) {
			uri.append("?subject=" + Uri.encode(subject));
			if (body != null) {
				uri.append("&body=" + Uri.encode(body));
			}
		}
		Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse(uri.toString()));
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
	}

	/**
	 * Runs the same dispatch for a phrase picked from the fallback dialog, with the same
	 * search_keyword trigger as the first pass. An unmatched phrase
	 * offers to create an action, and a null phrase does nothing and leaves the activity open.
	 */
	private void checkPickedPhrase(final String phrase){
		// Takes its own device-state snapshot, since the one from onActivityResult is local to
		// that call.
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);	
		NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		WifiManager wifiManager = (WifiManager) getSystemService(android.content.Context.WIFI_SERVICE);
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		boolean syncEnabled = ContentResolver.getMasterSyncAutomatically();
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Reloads the keys in case the store changed while the dialog was open.
		checkActions();
		if (phrase != null){
			boolean matched = false;
			// Same suffix rules and branch order as the first pass, applied to the picked phrase.
			for (String str : props) {
				String appPkg = actions.getString(phrase+"_voicify_app","");
				String sms = actions.getString(phrase+"_voicify_sms","");
				String call = actions.getString(phrase+"_voicify_call","");
				String fixmail1 = actions.getString(phrase+"_voicify_fixemail","");
				if(phrase.equals(str) || phrase.equals(str.replace("_voicify_app", "")) || 
						phrase.equals(str.replace("_voicify_sms", "")) || phrase.equals(str.replace("_voicify_call", "")) || 
						phrase.equals(str.replace("_voicify_fixemail", ""))){
					matched = true;
					String action = actions.getString(str, "");
					if (action.matches("home")) {
						sendBroadcast(new Intent("com.welrotor.android.voicify.FIRE_HOME"));
						finish();
					} else if (action.matches("recent")) {
						toggleRecentApps();
						finish();
					} else if (action.matches("wifi")) {
						if (mWifi != null) {
							if (mWifi.isConnected()) {
								wifiManager.setWifiEnabled(false);
							} else {
								wifiManager.setWifiEnabled(true);
							}
						}
						finish();
					} else if (action.matches("data")) {
						if(haveMobileConnection(this)) {
							try {
								setMobileDataDisabled(this);
							} catch (NoSuchMethodException e) {
								e.printStackTrace();
							} catch (InvocationTargetException e) {
								e.printStackTrace();
							} catch (IllegalAccessException e) {
								e.printStackTrace();
							}
						} else {
							try {
								setMobileDataEnabled(this);
							} catch (NoSuchMethodException e) {
								e.printStackTrace();
							} catch (InvocationTargetException e) {
								e.printStackTrace();
							} catch (IllegalAccessException e) {
								e.printStackTrace();
							}
						}
						finish();
					}  else if (action.matches("bluetooth")) {
						if (mBluetoothAdapter.isEnabled()) {
							mBluetoothAdapter.disable();
						} else {
							mBluetoothAdapter.enable();
						}
						finish();
					}  else if (action.matches("sync")) {
						if (syncEnabled) {
							ContentResolver.setMasterSyncAutomatically(false);
						} else {
							ContentResolver.setMasterSyncAutomatically(true);
						}
						finish();
					} else if (action.matches("ringer")) {
						// cycles silent -> normal -> vibrate -> silent
						switch (am.getRingerMode()) {
						case AudioManager.RINGER_MODE_SILENT:
							am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
							break;
						case AudioManager.RINGER_MODE_NORMAL:
							am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
							break;
						case AudioManager.RINGER_MODE_VIBRATE:
							am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
							break;
						}
						finish();
					}else if (action.matches("newmailintent")) {
						email(this, "",  "", ""); 
						finish();
					} else if(!fixmail1.isEmpty()){
						email(this,fixmail1,  "", ""); 
						finish();
					}
					else if (!appPkg.isEmpty()) {//apro app
						Intent launchIntent = this.getPackageManager().getLaunchIntentForPackage(appPkg);
						// An uninstalled package has no launch intent, and then nothing is started.
						if (launchIntent != null) startActivity(launchIntent);
						finish();
					} else if (! sms.isEmpty()) {
						String uri1 = "smsto:" + sms.replace(" ", "");
						Intent i1 = new Intent(Intent.ACTION_SENDTO, Uri.parse(uri1));
						i1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(i1);
						finish();
					} else if (!call.isEmpty()) {
						Intent intent1 = new Intent(Intent.ACTION_CALL);
						intent1.setData(Uri.parse("tel:" + call.replace(" ", "")));
						intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent1);
						finish();
					}
					break;
				}

			}
			// An unmatched phrase tries the search fallback first and only then offers to create
			// an action.
			if (!matched)
				if (phrase.contains(prefs.getString("search_keyword", "search") + " ") && prefs.getInt("search", 0) != 0 ) {
					String search = phrase;
					search = search.replace(prefs.getString("search_keyword", "search") + " ", "");
					Intent intent1 = new Intent(Intent.ACTION_WEB_SEARCH);
					intent1.putExtra(SearchManager.QUERY, search);
					startActivity(intent1);
					finish();
				} else {
					AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
					builderSingle.setIcon(R.drawable.ic_launcher);
					builderSingle.setTitle(R.string.dialog_create_title);
					// The message ends with the phrase so the user sees what would be saved.
					builderSingle.setMessage(this.getString(R.string.dialog_create_msg) + " " +  phrase);
					builderSingle.setNegativeButton(this.getString(R.string.cancel), new android.content.DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
							dialog.cancel();

						}
					});
					builderSingle.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialogInterface, int i) {


							// createActions receives the phrase under action_create; the new task
							// flag is added before this activity finishes.
							Intent intent = new Intent(VoicifyResultActivity.this,
									createActions.class);
							intent.putExtra("action_create", phrase);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
							dialogInterface.cancel();
							finish();
						}
					});
					builderSingle.show();
				}

		}

	}

}
