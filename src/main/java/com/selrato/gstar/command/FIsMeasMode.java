/*
 * Reads the measurement mode from the first column, upper-cased, so "normal" gives NORMAL; other
 * text throws, and the last row wins.
 */
package com.selrato.gstar.command;

import java.util.List;
import java.util.Locale;

public class FIsMeasMode extends CommandProcessor {
	public Setting setting = new Setting();

	public static class Setting {
		public MeasMode measMode;
	}

	public enum MeasMode {
		DUALINTERVAL, NORMAL, HIGHSPEED
	}

	@Override
	protected void parseAsciiLine(List<String> list) throws Exception {
		setting.measMode = MeasMode.valueOf(list.get(0).toUpperCase(Locale.US));
	}
}
