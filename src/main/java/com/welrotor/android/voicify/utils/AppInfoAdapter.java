/*
 * Binds a list of applications to rows, keeping the caller's list object itself, so the count and
 * order follow that list. getView reuses a recycled row when one is given. It fills the row by
 * loading the icon and label through the PackageManager on every bind.
 */
package com.welrotor.android.voicify.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrotor.android.voicify.R;

import java.util.List;

/**
 * Lists applications, one appsrow each with the icon and label from the PackageManager. getItem
 * returns the ApplicationInfo itself.
 */
public class AppInfoAdapter extends BaseAdapter {

    private Context mContext;
    private List<ApplicationInfo> mApps;
    private PackageManager mPackageManager;

    public AppInfoAdapter(Context context, List<ApplicationInfo> apps, PackageManager packageManager) {
        mContext = context;
        mApps = apps;
        mPackageManager = packageManager;
    }

    @Override
    public int getCount() {
        // The row count is the list size, read afresh on each call.
        return mApps.size();
    }

    @Override
    public Object getItem(int position) {
        return mApps.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it does not stay with an app if the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // Inflates only when no recycled row is offered; attachToRoot is false because the list
        // attaches rows itself.
        if (row == null) {
            row = LayoutInflater.from(mContext).inflate(R.layout.appsrow, parent, false);
        }
        // Icon and label are loaded on each bind and not cached, so a long list repeats these
        // lookups while scrolling.
        ApplicationInfo app = mApps.get(position);
        ((ImageView) row.findViewById(R.id.imageView1)).setImageDrawable(app.loadIcon(mPackageManager));
        ((TextView) row.findViewById(R.id.textView1)).setText(app.loadLabel(mPackageManager));
        return row;
    }
}
