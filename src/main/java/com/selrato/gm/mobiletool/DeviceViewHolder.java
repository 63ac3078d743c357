/*
 * Caches a device row's child views so recycled rows skip repeated lookups.
 */
package com.selrato.gm.mobiletool;

import android.widget.ImageView;
import android.widget.TextView;

class DeviceViewHolder {
    TextView header;
    TextView name;
    TextView address;
    TextView recent;
    ImageView icon;
}
