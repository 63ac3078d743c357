/*
 * Caches the channel text view and four per-level text views of an alarm row.
 */
package com.selrato.gm.mobiletool;

import android.widget.TextView;

class AiAlarmViewHolder {
    TextView chname;
    TextView[] levels = new TextView[4];
    TextView[] uses = new TextView[4];
    TextView[] types = new TextView[4];
    TextView[] values = new TextView[4];
}
