/*
 * Turns each CSV row of an SRangeDI section into a DIChannelRangeSetting added to settings. Input
 * and math names go through the enum valueOf lookups after tokenUpper, so a name that matches no
 * constant throws IllegalArgumentException and ends the parse. SKIP rows keep only id and type,
 * and other rows read range, math and two spans, then more tokens depending on the math mode.
 */
package com.selrato.gstar.command;

import java.util.ArrayList;
import java.util.List;

/**
 * Model of CVL SRangeDI command
 */
public class SRangeDI extends CommandProcessor {
    List<DIChannelRangeSetting> settings = new ArrayList<DIChannelRangeSetting>();

    public List<DIChannelRangeSetting> getSettings() {
        return settings;
    }

    @Override
    protected void parseBodyAscii() throws Exception {
        final List<ArrayList<String>> csv = getCsvMatrix();
        for (List<String> line : csv) {

            // each line begins with "SRangeDI" header
            setCurrentLine(line, 1);

            String chId = this.token();
            InputType inputType = InputType.valueOf(this.tokenUpper());
            DIChannelRangeSetting channelRangeSetting = new DIChannelRangeSetting();
            // The row is added before the SKIP check, so SKIP channels still appear in settings
            // with a null math type.
            settings.add(channelRangeSetting);
            channelRangeSetting.chId = chId;
            channelRangeSetting.inputType = inputType;
            if (inputType == InputType.SKIP) {
                continue;
            }

            this.token(); // range is not kept
            channelRangeSetting.mathType = MathType.valueOf(this.tokenUpper());
            int sL = this.tokenInt();
            int sH = this.tokenInt();
            if (channelRangeSetting.mathType == MathType.OFF || channelRangeSetting.mathType == MathType.PULSE) {
                // handle cases - No decimal position for OFF and PULSE in DI range settings
                channelRangeSetting.spanMin = sL;
                channelRangeSetting.spanMax = sH;
            } else {
                // This token is read for Delta and Scale alike, but only Scale parses and keeps
                // it, while Delta keeps just the spans.
                String decimalPosition = this.token();
                if (channelRangeSetting.mathType == MathType.DELTA) {
                    channelRangeSetting.spanMin = sL;
                    channelRangeSetting.spanMax = sH;
                    continue;
                }
                // Scale goes on to read the integer scaling pair and the unit, taken through
                // tokenStripQuote.
                if (channelRangeSetting.mathType == MathType.SCALE) {
                    channelRangeSetting.decimalPosition = parseInt(decimalPosition);
                    channelRangeSetting.scalingMin = this.tokenInt();
                    channelRangeSetting.scalingMax = this.tokenInt();
                    channelRangeSetting.unit = this.tokenStripQuote();
                }
            }
        }
    }

    public static class DIChannelRangeSetting {
        public String chId;
        public InputType inputType;
        public MathType mathType;
        /**
         * Optional
         */
        public int scalingMax;
        /**
         * Optional
         */
        public int scalingMin;
        /**
         * Optional
         */
        public String unit;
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
    }

    public enum InputType {
        SKIP, DI
    }

    public enum MathType {
        OFF, DELTA, SCALE, PULSE
    }
}
