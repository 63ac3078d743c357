/*
 * Reads a quoted file header into setting and rebuilds the SFileHead command with the header
 * quoted again. Other argument types add nothing.
 */
package com.selrato.gstar.command;

import java.util.List;

public class SFileHead extends CommandProcessor {
	
	public Setting setting = new Setting();
	
	@Override
	protected void parseAsciiLine(List<String> tokens) throws Exception {
		setting.header = tokenStripQuote();
	}
	
	@Override
	public void doBuildCommand(Object object) {
		if (object instanceof Setting) {
			Setting setting = (Setting) object;
			push("SFileHead");
			pushQuote(setting.header);
		}
	}

	public static class Setting {
		public String header;
	}
}
