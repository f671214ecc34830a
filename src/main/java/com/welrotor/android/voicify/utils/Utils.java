/*
 * Static helpers for network and service checks, listing launchable apps, and turning resource ids
 * or boxed numbers into lists. Others hand captions to the full-screen screen by broadcast and
 * read saved action names from the voicify_actions preferences. getActions is the only method that
 * writes the three static fields, and it overwrites them on every call.
 */
package com.welrotor.android.voicify.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Utils {
    public static final String mDeveloper1 = "first.developer@mail.example";
    public static final String mDeveloper2 = "second.developer@mail.example";
    /**
     * Rewritten by each getActions call; no other method here reads them.
     */
    private static SharedPreferences actions;
    private static Map<String, ?> keys;
    private static ArrayList<String> props;

    /**
     * Returns true only when an active network exists and is both available and connected; with no
     * active network it returns false.
     */
    public static boolean isConnected(final Context mContext) {
        ConnectivityManager cm =
                (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null &&
                activeNetwork.isAvailable() &&
                activeNetwork.isConnected();
    }

    public static boolean isMyServiceRunning(Context mContext, Class serviceClass) {
        boolean isAlreadyContain = false;
        ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service; matching is by fully qualified class
        // name and stops at the first hit.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                isAlreadyContain = true;
                break;
            }
        }
        return isAlreadyContain;
    }

    public static void restartMyService(Context mContext, Class serviceClass) {
        // A running service is stopped and then started as two separate calls; otherwise it is
        // only started.
        if (isMyServiceRunning(mContext, serviceClass)) {
            mContext.stopService(new Intent(mContext, serviceClass));
            mContext.startService(new Intent(mContext, serviceClass));
        } else {
            mContext.startService(new Intent(mContext, serviceClass));
        }
    }

    /**
     * Returns ApplicationInfo objects, not names, in a raw ArrayList, keeping only packages that
     * have a launch intent, sorted by display label. With no PackageManager the list is empty.
     */
    public static ArrayList getInstalledApplication(Context mContext) {
        final PackageManager mPackageManager = mContext.getPackageManager();

        List<ApplicationInfo> mAllApps = null;
        if (mPackageManager != null) {
            mAllApps = mPackageManager.getInstalledApplications(0);
        }
        ArrayList mInstalledApps = new ArrayList();

        if (mAllApps != null) {
            for (ApplicationInfo app : mAllApps) {

                if (mPackageManager.getLaunchIntentForPackage(app.packageName) != null) {
                    mInstalledApps.add(app);
                }
            }
        }

        Collections.sort(mInstalledApps, new ApplicationInfo.DisplayNameComparator(mPackageManager));

        return mInstalledApps;

    }

    /**
     * The extra keys text_list and time_list match those fullScreenText reads; time holds one
     * delay in milliseconds per text entry.
     */
    public static void callFullScreen(Context con, ArrayList<String> text, ArrayList<Integer> time) {

        Intent fullIntent = new Intent("com.welrotor.android.voicify.FULL_SCREEN_WHITE_HINT");
        fullIntent.putExtra("text_list", text);
        fullIntent.putExtra("time_list", time);

        con.sendBroadcast(fullIntent);
    }

    /**
     * Resolves each string resource id in order; an empty array gives an empty list.
     */
    public static ArrayList<String> getStringArrayList(Context con, int[] input) {
        ArrayList<String> myArray = new ArrayList<String>();
        for (int i : input) {
            myArray.add(con.getString(i));
        }
        return myArray;
    }

    public static ArrayList<String> getStringArrayList(Context con, int input) {
        ArrayList<String> myArray = new ArrayList<String>();
        myArray.add(con.getString(input));
        return myArray;
    }

    /**
     * Each element is unboxed into an int, so a null entry throws NullPointerException.
     */
    public static ArrayList<Integer> getIntArrayList(Integer[] input) {
        ArrayList<Integer> myArray = new ArrayList<Integer>();
        for (int i : input) {
            myArray.add(i);
        }
        return myArray;
    }

    public static ArrayList<Integer> getIntArrayList(Integer input) {
        ArrayList<Integer> myArray = new ArrayList<Integer>();
        myArray.add(input);
        return myArray;
    }

    /**
     * Returns one name per stored preference key, with the first matching action-type suffix
     * removed; keys without a known suffix are kept whole. Example: the key lights_voicify_app
     * becomes lights. The order follows the map from getAll, which defines none.
     */
    public static ArrayList<String> getActions(Context con) {

        actions = con.getSharedPreferences("voicify_actions", Context.MODE_PRIVATE);
        ArrayList ret = new ArrayList();

        keys = actions.getAll();
        props = new ArrayList<String>();

        if (keys != null) {
            // strip the action type suffix from each stored key
            for (Map.Entry<String, ?> entry : keys.entrySet()) {

                // The suffixes are checked in this order and only the first match is stripped;
                // replace removes every occurrence of it in the key.
                if (entry.getKey().contains("_voicify_app")) {
                    props.add(entry.getKey().replace("_voicify_app", ""));
                } else if (entry.getKey().contains("_voicify_call")) {
                    props.add(entry.getKey().replace("_voicify_call", ""));
                } else if (entry.getKey().contains("_voicify_sms")) {
                    props.add(entry.getKey().replace("_voicify_sms", ""));
                } else if (entry.getKey().contains("_voicify_fixemail")) {
                    props.add(entry.getKey().replace("_voicify_fixemail", ""));
                } else {
                    props.add(entry.getKey());
                }

            }
        }

        // Copies props into the returned list, so callers get a list separate from the static
        // field.
        for (Iterator<String> iterator = props.iterator(); iterator.hasNext(); ) {
            ret.add(iterator.next());
        }

        return ret;
    }

}
