/*
 * Sends the REQUEST_VOICIFY broadcast and finishes at once without setting any content, so
 * launching this activity only triggers that broadcast.
 */
package com.welrotor.android.voicify.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class voiceLauncher extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent local = new Intent("com.welrotor.android.voicify.REQUEST_VOICIFY");
        sendBroadcast(local);
        finish();
    }

}
