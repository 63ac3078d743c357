/*
 * Caches the five text views of a channel range row.
 */
package com.selrato.gm.mobiletool;

import android.widget.TextView;

class AiChViewHolder {
    TextView chName;
    TextView input;
    TextView range;
    TextView span;
    TextView math;
}
