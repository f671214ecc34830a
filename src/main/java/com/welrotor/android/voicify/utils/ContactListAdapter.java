/*
 * Binds a contact list to rows in list order, keeping the caller's list object itself. The public
 * constructor uses contactsrow. The protected one lets a subclass supply another layout, which
 * must still hold the contact_name and contact_number views. getView reuses a recycled row when
 * given one and sets only those two texts.
 */
package com.welrotor.android.voicify.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welrotor.android.voicify.R;

import java.util.List;

/**
 * Shows the contacts in list order, one contactsrow each with the name and the number, so a row's
 * position indexes the caller's own list.
 */
public class ContactListAdapter extends BaseAdapter {

    private Context mContext;
    private List<ContactStock> mContacts;
    private int mLayout;

    public ContactListAdapter(Context context, List<ContactStock> contacts) {
        this(context, contacts, R.layout.contactsrow);
    }

    /**
     * The layout is stored and inflated for every new row, so it must contain both text view ids
     * or getView fails.
     */
    protected ContactListAdapter(Context context, List<ContactStock> contacts, int layout) {
        mContext = context;
        mContacts = contacts;
        mLayout = layout;
    }

    @Override
    public int getCount() {
        return mContacts.size();
    }

    @Override
    public Object getItem(int position) {
        return mContacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, which is why a tapped row indexes the caller's own list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            // attachToRoot is false because the list attaches the row itself.
            row = LayoutInflater.from(mContext).inflate(mLayout, parent, false);
        }
        ContactStock contact = mContacts.get(position);
        ((TextView) row.findViewById(R.id.contact_name)).setText(contact.getName());
        ((TextView) row.findViewById(R.id.contact_number)).setText(contact.getNumber());
        return row;
    }
}
