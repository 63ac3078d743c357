/*
 * Category screen whose preference entries open sub-screens: the "ai_range" key opens the analog
 * input range list, "ai_alarm" opens the alarm list, and any other key does nothing.
 */
package com.selrato.gm.mobiletool;

import android.content.Intent;

public class AiTopActivity extends AbstractCategoryTopActivity {

    @Override
    protected int getPrefId() {
        return R.xml.ai_top_pref;
    }

    @Override
    protected void onPrefClicked(String key) {
        switch (key){
            case "ai_range":
                startActivity(new Intent(this, AiRangeListActivity.class));
                break;
            case "ai_alarm":
                startActivity(new Intent(this, AiAlarmListActivity.class));
                break;
            default:
                break;
        }
    }
}
