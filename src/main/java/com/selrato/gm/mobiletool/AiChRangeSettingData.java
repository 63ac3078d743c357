/*
 * Display strings for one channel's range row, built by two static factories.
 */
package com.selrato.gm.mobiletool;

class AiChRangeSettingData {
    String name;
    String input;
    String range;
    String span;
    String math;
    static AiChRangeSettingData getInstance(String name, String input, String range, String span, String math) {
        AiChRangeSettingData data = new AiChRangeSettingData();
        data.name = name;
        data.input = input;
        data.range = range;
        data.span =span;
        data.math = math;
        return data;
    }
    /**
     * Same as the five-argument factory but leaves math null.
     */
    static AiChRangeSettingData getInstance(String name, String input, String range, String span) {
        AiChRangeSettingData data = new AiChRangeSettingData();
        data.name = name;
        data.input = input;
        data.range = range;
        data.span =span;
        return data;
    }
}
