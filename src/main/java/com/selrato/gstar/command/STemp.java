/*
 * Reads a single temperature-unit token, F or C, into setting.
 */
package com.selrato.gstar.command;

import java.util.List;

public class STemp extends CommandProcessor {
    public Setting setting = new Setting();

    @Override
    protected void parseAsciiLine(List<String> tokens) throws Exception {
            // valueOf needs the exact name F or C and throws IllegalArgumentException otherwise;
            // each line overwrites the unit, so the last line wins.
            setting.tempUnit = TemperatureUnit.valueOf(token());
    }

    /**
     * A non-static inner class, so creating one requires an STemp instance.
     */
    public class Setting {
        public TemperatureUnit tempUnit;
    }

    public enum TemperatureUnit {F, C}
}
