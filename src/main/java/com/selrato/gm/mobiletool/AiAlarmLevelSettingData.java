/*
 * Display strings for one alarm level of one channel row.
 */
package com.selrato.gm.mobiletool;

class AiAlarmLevelSettingData {
    boolean use;
    String useStr;
    String type;
    String value;
}
