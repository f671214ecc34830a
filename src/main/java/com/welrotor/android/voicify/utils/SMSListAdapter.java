package com.welrotor.android.voicify.utils;

import android.content.Context;

import com.welrotor.android.voicify.R;

import java.util.List;

/**
 * The contact list for SMS actions: the same rows in list order, in the smsrow layout.
 */
public class SMSListAdapter extends ContactListAdapter {

    public SMSListAdapter(Context context, List<ContactStock> contacts) {
        super(context, contacts, R.layout.smsrow);
    }
}
