/*
 * Reads a quoted directory name into setting, and rebuilds the SDirectory command from a Setting
 * with the name quoted again.
 */
package com.selrato.gstar.command;

import java.util.List;

public class SDirectory extends CommandProcessor {

	public Setting setting = new Setting();
	
	@Override
	protected void parseAsciiLine(List<String> tokens) throws Exception {
		setting.dirname = tokenStripQuote();
	}

	@Override
	public void doBuildCommand(Object obj) {
		// Any other argument type adds no tokens.
		if (obj instanceof Setting) {
			Setting sdir = (Setting) obj;
			push("SDirectory");
			pushQuote(sdir.dirname);
		}
	}
	
	public static class Setting {

		public String dirname;
	}
}
