/*
 * Turns each CSV row of an SRangeCom section into a ComChannelRangeSetting, kept in the settings
 * list in row order. Each row gives a channel id and a use flag, and only rows in use go on to the
 * decimal position, the span pair and the unit.
 */
package com.selrato.gstar.command;

import java.util.ArrayList;
import java.util.List;

/**
 * Model of CVL SRangeCom section
 */
public class SRangeCom extends CommandProcessor {
    List<ComChannelRangeSetting> settings = new ArrayList<ComChannelRangeSetting>();

    public List<ComChannelRangeSetting> getSettings() {
        return settings;
    }

    @Override
    protected void parseBodyAscii() throws Exception {

        final List<ArrayList<String>> csv = getCsvMatrix();
        for (List<String> line : csv) {

            // each line begins with "SRangeCom" header
            setCurrentLine(line, 1);

            ComChannelRangeSetting rangeSetting = new ComChannelRangeSetting();
            settings.add(rangeSetting);
            rangeSetting.chId = token();
            rangeSetting.use = tokenOnOff();
            // Rows that are not in use read nothing more and keep 0 and null in the optional
            // fields.
            if (rangeSetting.use) {
                rangeSetting.decimalPosition = tokenInt();
                rangeSetting.spanMin = tokenInt();
                rangeSetting.spanMax = tokenInt();
                rangeSetting.unit = tokenStripQuote();
            }
        }
    }

    public static class ComChannelRangeSetting {
        public String chId;
        public boolean use;
        /**
         * Optional
         */
        public int decimalPosition;
        /**
         * Optional
         */
        public int spanMin;
        /**
         * Optional
         */
        public int spanMax;
        /**
         * Optional
         */
        public String unit;
    }
}
