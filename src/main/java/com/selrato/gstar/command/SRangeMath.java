/*
 * Turns each CSV row of an SRangeMath section into a MathChannelRangeSetting, kept in the settings
 * list in row order.
 */
package com.selrato.gstar.command;

import java.util.ArrayList;
import java.util.List;

/**
 * A row in use holds id, use flag, two skipped tokens, decimal position, span pair and unit; a row
 * not in use stops after the flag and keeps 0 and null in the other fields.
 */
public class SRangeMath extends CommandProcessor {
    List<MathChannelRangeSetting> settings = new ArrayList<MathChannelRangeSetting>();

    public List<MathChannelRangeSetting> getSettings() {
        return settings;
    }

    @Override
    protected void parseBodyAscii() throws Exception {

        final List<ArrayList<String>> csv = getCsvMatrix();

        for (List<String> line : csv) {
            setCurrentLine(line, 1);

            MathChannelRangeSetting rangeSetting = new MathChannelRangeSetting();
            settings.add(rangeSetting);
            rangeSetting.chId = token();
            rangeSetting.use = tokenOnOff();
            if (rangeSetting.use) {
                // The two tokens between the flag and the decimal position must still be read so
                // that the later reads land on the right tokens.
                token(); // not kept
                token(); // not kept
                rangeSetting.decimalPosition = tokenInt();
                rangeSetting.spanMin = tokenInt();
                rangeSetting.spanMax = tokenInt();
                rangeSetting.unit = tokenStripQuote();
            }
        }
    }

    public static class MathChannelRangeSetting {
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
