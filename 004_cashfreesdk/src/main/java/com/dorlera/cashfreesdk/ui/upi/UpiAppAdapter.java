/*
 * Binds a list of resolved UPI activities to bottom sheet rows, each showing the app's label and
 * icon. Rows are recycled through a ViewHolder kept in the view's tag.
 */
package com.dorlera.cashfreesdk.ui.upi;

import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorlera.cashfreesdk.R;

import java.util.List;

public class UpiAppAdapter extends BaseAdapter {
    private List<ResolveInfo> resolveInfos;
    private PackageManager packageManager;

    /**
     * Keeps the caller's list object itself, so row positions stay in step with the caller's
     * indexes.
     */
    UpiAppAdapter(List<ResolveInfo> resolveInfos, PackageManager packageManager) {
        this.resolveInfos = resolveInfos;
        this.packageManager = packageManager;
    }

    @Override
    public int getCount() {
        return resolveInfos.size();
    }

    @Override
    public Object getItem(int i) {
        return resolveInfos.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, as the list carries no ids of its own.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A fresh row is inflated only when no recycled view is given; a recycled one already
        // carries its ViewHolder as its tag.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.cf_item_upi_list, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        ResolveInfo resolveInfo = (ResolveInfo) getItem(position);
        // The label is padded with a run of leading spaces before display.
        viewHolder.appName.setText(String.format("       %s", packageManager.getApplicationLabel(resolveInfo.activityInfo.applicationInfo)));
        viewHolder.logoIcon.setImageDrawable(resolveInfo.loadIcon(packageManager));

        return convertView;
    }

    /**
     * Caches the row's child views so recycling skips repeated findViewById calls.
     */
    static class ViewHolder {
        TextView appName;
        ImageView logoIcon;

        ViewHolder(View row) {
            appName = row.findViewById(R.id.appName);
            logoIcon = row.findViewById(R.id.logoIcon);
            row.findViewById(R.id.upiListItem);
        }
    }
}
