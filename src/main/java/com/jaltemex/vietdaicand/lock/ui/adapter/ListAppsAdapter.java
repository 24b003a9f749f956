/*
 * Binds one row per ApplicationInfo and keeps the user's single pick in LockSharedData, not in the
 * adapter. getView reads the stored package each time a row is bound to set that row's radio
 * button. A click writes the row's package and calls notifyDataSetChanged, so every visible row is
 * bound again against the new value and the check moves. The store is the only state the rows
 * share.
 */
package com.jaltemex.vietdaicand.lock.ui.adapter;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.jaltemex.vietdaicand.lock.R;
import com.jaltemex.vietdaicand.lock.data.LockSharedData;

import java.util.List;

/**
 * Rows of launchable apps for auto-visible. The app stored under LockSharedData.KEY_APP is the
 * checked row, and tapping a row stores its package name there.
 */
public class ListAppsAdapter extends ArrayAdapter<ApplicationInfo> {
    /**
     * Row layout inflated for new rows only; it must hold imgAppIcon, tvAppName and radioApp, or
     * the casts below fail.
     */
    private int mResource;
    private PackageManager mPackageManager;
    private LockSharedData mLockSharedData;

    public ListAppsAdapter(Context context, int resource, List<ApplicationInfo> apps) {
        super(context, resource, apps);
        mResource = resource;
        mPackageManager = context.getPackageManager();
        // Passes the application context rather than the caller's, so the shared store is not
        // handed a short-lived activity.
        mLockSharedData = LockSharedData.getInstance(context.getApplicationContext());
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // A recycled row still shows its last item, so every field below, the listener included,
        // is set again for the current position.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(mResource, parent, false);
        }
        // Final so the listener created below captures this row's item and not whatever the view
        // shows later.
        final ApplicationInfo app = getItem(position);
        ((ImageView) convertView.findViewById(R.id.imgAppIcon)).setImageDrawable(app.loadIcon(mPackageManager));
        ((TextView) convertView.findViewById(R.id.tvAppName)).setText(app.loadLabel(mPackageManager));
        ((RadioButton) convertView.findViewById(R.id.radioApp)).setChecked(
                app.packageName.equals(mLockSharedData.getValue(LockSharedData.KEY_APP, "")));
        // Replaces any listener left on a recycled view, so a click always stores the package now
        // shown.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mLockSharedData.setValue(LockSharedData.KEY_APP, app.packageName);
                // Without this, the old row would stay checked until it scrolled out and was bound
                // again.
                notifyDataSetChanged();
            }
        });
        return convertView;
    }
}
