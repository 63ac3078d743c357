/*
 * One channel row: its id and the four levels in order.
 */
package com.selrato.gm.mobiletool;

class AiAlarmSettingData {
    String chId;
    AiAlarmLevelSettingData[] levelData = new AiAlarmLevelSettingData[4];
}
