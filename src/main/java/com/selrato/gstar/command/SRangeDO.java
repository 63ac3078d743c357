/*
 * Turns each CSV row of an SRangeDO section into a DOChannelRangeSetting with a fixed layout of
 * six tokens: id, mode word, two spans, unit and an energize word.
 */
package com.selrato.gstar.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Model of CVL SRangeDO command
 */
public class SRangeDO extends CommandProcessor {
    List<DOChannelRangeSetting> settings = new ArrayList<DOChannelRangeSetting>();

    public List<DOChannelRangeSetting> getSettings() {
        return settings;
    }

    @Override
    protected void parseBodyAscii() throws Exception {

        final List<ArrayList<String>> csv = getCsvMatrix();

        // each line begins with "SRangeDO" header
        for (List<String> line : csv) {
            setCurrentLine(line, 1);

            String chId = token();
            // Locale.US keeps the upper-casing independent of the default locale, and any word
            // other than MANUAL, in any case, gives false.
            boolean manual = token().toUpperCase(Locale.US).equals("MANUAL");
            DOChannelRangeSetting rangeSetting = new DOChannelRangeSetting();
            settings.add(rangeSetting);

            rangeSetting.chId = chId;
            rangeSetting.manual = manual;
            rangeSetting.spanMin = tokenInt();
            rangeSetting.spanMax = tokenInt();
            rangeSetting.unit = tokenStripQuote();
            // In the same way, only ENERGIZE, in any case, sets energize, and any other word
            // leaves it false.
            rangeSetting.energize = token().toUpperCase(Locale.US).equals("ENERGIZE");
        }
    }

    public static class DOChannelRangeSetting {
        public String chId;
        public boolean manual;
        public int spanMin;
        public int spanMax;
        public String unit;
        public boolean energize;
    }
}
