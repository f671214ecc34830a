/*
 * Dispatches incoming broadcasts by action string. On boot it restarts the floating service, but
 * only if the saved "persistent_floating" preference is nonzero. The custom actions open the main,
 * result, home or full-screen text screens, or cancel notification 3398, in one case also starting
 * the floating service. The action constants are all distinct, so each intent matches at most one
 * branch.
 */
package com.welrotor.android.voicify;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.welrotor.android.voicify.ui.fullScreenText;

import java.util.ArrayList;

public class VoicifyReceiver extends BroadcastReceiver {
	
	/**
	 * Reassigned on every onReceive, so it carries nothing between broadcasts.
	 */
	private SharedPreferences prefs;
	
	public static final String BOOT = "android.intent.action.BOOT_COMPLETED";
	public static final String OPEN_APP = "com.welrotor.android.voicify.OPEN_APP";
	public static final String LAUNCH_VOICIFY = "com.welrotor.android.voicify.LAUNCH_VOICIFY";
	public static final String KILL_VOICIFY = "com.welrotor.android.voicify.KILL_VOICIFY";
	public static final String REQUEST_VOICIFY = "com.welrotor.android.voicify.REQUEST_VOICIFY";
	public static final String FIRE_HOME = "com.welrotor.android.voicify.FIRE_HOME";
	public static final String FULL_SCREEN_WHITE_HINT = "com.welrotor.android.voicify.FULL_SCREEN_WHITE_HINT";


	@Override
	public void onReceive(Context context, Intent intent) {
		prefs = context.getSharedPreferences("voicify_prefs", Context.MODE_PRIVATE);
		
		// A missing key reads as 0, so nothing starts at boot until a nonzero value has been
		// saved.
		if (BOOT.equals(intent.getAction()) && prefs.getInt("persistent_floating", 0) != 0) {
			context.startService(new Intent(context, voicifyFloating.class));
		}
		
		if (OPEN_APP.equals(intent.getAction())) {
			Intent it = new Intent(context, MainActivity.class);
			// A receiver context has no activity task, so starting an activity from it needs the
			// new-task flag.
			it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(it);
		}
		
		if (LAUNCH_VOICIFY.equals(intent.getAction())) {
			// Closing system dialogs collapses any open system panels before the notification is
			// cleared and the floating service starts.
			Intent it = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
			context.sendBroadcast(it);
			
			NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(3398);
			
			context.startService(new Intent(context, voicifyFloating.class));
		}
		
		if (KILL_VOICIFY.equals(intent.getAction())) {
			NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(3398);
		}
		
		if (REQUEST_VOICIFY.equals(intent.getAction())) {
			Intent result = new Intent(context, VoicifyResultActivity.class);
			result.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(result);
		}
		
		if (FIRE_HOME.equals(intent.getAction())) {
			// ACTION_MAIN with CATEGORY_HOME resolves to the home launcher.
			Intent i = new Intent(Intent.ACTION_MAIN);
			i.addCategory(Intent.CATEGORY_HOME);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
		}

		if (FULL_SCREEN_WHITE_HINT.equals(intent.getAction())) {
			Intent i = new Intent(context, fullScreenText.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Bundle extras = intent.getExtras();
			// With no extras the screen still opens, just without either list; an absent key
			// passes on as null.
			if (extras != null) {
				ArrayList<String> text = extras.getStringArrayList("text_list");
				ArrayList<Integer> time = extras.getIntegerArrayList("time_list");
				i.putExtra("text_list", text);
				i.putExtra("time_list", time);
			}
			context.startActivity(i);
		}
	}
}
