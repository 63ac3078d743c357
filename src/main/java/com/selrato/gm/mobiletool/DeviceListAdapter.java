/*
 * Binds DeviceData rows into a list where header rows and device rows share one layout. Each row's
 * kind is decided by whether groupTitle is set, which also makes header rows unclickable. getView
 * then shows either the header text or the name, address, icon and recent views, and hides the
 * rest.
 */
package com.selrato.gm.mobiletool;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

class DeviceListAdapter extends ArrayAdapter<DeviceData> {

    private LayoutInflater inflater;

    public DeviceListAdapter(Context context, List<DeviceData> objects) {
        super(context, 0, objects);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * A row is selectable only when it has no group title, so headers from DeviceData's
     * one-argument constructor are disabled, while a device row with a null title stays enabled.
     */
    @Override
    public boolean isEnabled(int position){
        DeviceData devData = getItem(position);
        return devData.groupTitle == null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DeviceViewHolder holder;
        // Recycled views keep their holder in the tag, so findViewById runs only when a row is
        // first inflated.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.device_row, parent, false);
            holder = new DeviceViewHolder();
            holder.header = (TextView) convertView.findViewById(R.id.groupTitle);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.address = (TextView) convertView.findViewById(R.id.address);
            holder.recent = (TextView) convertView.findViewById(R.id.recent);
            holder.icon = (ImageView) convertView.findViewById(R.id.list_icon);
            convertView.setTag(holder);
        } else {
            holder = (DeviceViewHolder) convertView.getTag();
        }
        DeviceData data = getItem(position);
        // A recycled view may have been either kind of row, so both branches set the visibility of
        // every view rather than only the ones they show.
        if(!isEnabled(position)){
            holder.header.setVisibility(View.VISIBLE);
            holder.header.setText(data.groupTitle);
            holder.name.setVisibility(View.GONE);
            holder.address.setVisibility(View.GONE);
            holder.icon.setVisibility(View.GONE);
            holder.recent.setVisibility(View.GONE);

        }else{
            holder.header.setVisibility(View.GONE);
            holder.name.setVisibility(View.VISIBLE);
            holder.name.setText(data.name);
            holder.address.setVisibility(View.VISIBLE);
            holder.address.setText(data.address);
            holder.icon.setVisibility(View.VISIBLE);
            holder.recent.setText(data.recent);
            holder.recent.setVisibility(View.VISIBLE);
        }
        return convertView;
    }
}
