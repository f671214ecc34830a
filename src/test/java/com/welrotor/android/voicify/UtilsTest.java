/*
 * Checks the Utils helpers against Robolectric shadows: action names read from "voicify_actions",
 * launchable apps, connectivity, service checks and restarts, and list builders. Each test sets up
 * only the shadow state it needs, calls the helper, and compares the result.
 */
package com.welrotor.android.voicify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;

import com.welrotor.android.voicify.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void getActionsStripsEachTypeSuffix() {
        // Each suffix (_voicify_app, _voicify_call, _voicify_sms, _voicify_fixemail) is cut from
        // its key, and keys without one are kept whole. "home_voicify_app" and "home" both reduce
        // to "home", which then appears twice, so names are not deduplicated.
        app.getSharedPreferences("voicify_actions", Context.MODE_PRIVATE).edit()
                .putString("maps_voicify_app", "com.example.maps").putString("call bob_voicify_call", "1")
                .putString("text ann_voicify_sms", "2").putString("mail_voicify_fixemail", "a@b.c")
                .putString("lights", "wifi").putString("home_voicify_app", "com.example.home").putString("home", "home")
                .commit();
        List<String> names = Utils.getActions(app);
        // Sorted before comparing, because the store returns its keys in no fixed order.
        Collections.sort(names);
        assertEquals(Arrays.asList("call bob", "home", "home", "lights", "mail", "maps", "text ann"), names);
    }

    @Test
    public void installedApplicationsAreTheLaunchableOnesByLabel() {
        Device.installApp("com.example.zoo", "Zoo");
        Device.installApp("com.example.atlas", "Atlas");
        // A package with no launchable activity, installed straight into the shadow package
        // manager.
        ApplicationInfo hidden = new ApplicationInfo();
        hidden.packageName = "com.example.service";
        PackageInfo info = new PackageInfo();
        info.packageName = hidden.packageName;
        info.applicationInfo = hidden;
        shadowOf(app.getPackageManager()).installPackage(info);

        List<String> packages = new ArrayList<String>();
        for (Object entry : Utils.getInstalledApplication(app)) {
            packages.add(((ApplicationInfo) entry).packageName);
        }
        // Only launchable packages are returned, ordered by label: Atlas comes first and Zoo last,
        // with the app under test between them. The service package is left out.
        assertEquals(Arrays.asList("com.example.atlas", app.getPackageName(), "com.example.zoo"), packages);
    }

    @Test
    public void isConnectedFollowsTheActiveNetwork() {
        // The shadow starts with an active network, and clearing it makes isConnected false.
        assertTrue(Utils.isConnected(app));
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(Utils.isConnected(app));
    }

    @Test
    public void aRunningServiceIsStoppedBeforeItIsStartedAgain() {
        Utils.restartMyService(app, voicifyFloating.class);
        // No running service is listed yet, so restart only starts the service and records no
        // stop.
        assertEquals(null, shadowOf(app).getNextStoppedService());
        assertEquals(voicifyFloating.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, voicifyFloating.class);
        // Listing the service as running in the shadow ActivityManager makes isMyServiceRunning
        // match it by class. An activity class does not match, and a second restart records a stop
        // followed by a start.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        assertTrue(Utils.isMyServiceRunning(app, voicifyFloating.class));
        assertFalse(Utils.isMyServiceRunning(app, MainActivity.class));
        Utils.restartMyService(app, voicifyFloating.class);
        assertEquals(voicifyFloating.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(voicifyFloating.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void listsAreBuiltFromStringIdsAndInts() {
        // Each overload gives a list in argument order: an array of string ids or a single id
        // gives the strings, and an Integer array or a single int gives the ints.
        assertEquals(Arrays.asList(app.getString(R.string.yes), app.getString(R.string.no)),
                Utils.getStringArrayList(app, new int[] {R.string.yes, R.string.no}));
        assertEquals(Arrays.asList(app.getString(R.string.ok)), Utils.getStringArrayList(app, R.string.ok));
        assertEquals(Arrays.asList(0, 3000), Utils.getIntArrayList(new Integer[] {0, 3000}));
        assertEquals(Arrays.asList(5), Utils.getIntArrayList(5));
    }
}
