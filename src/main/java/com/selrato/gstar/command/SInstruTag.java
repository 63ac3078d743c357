/*
 * Reads a quoted tag and then a quoted tag number into setting.
 */
package com.selrato.gstar.command;

import java.util.List;

public class SInstruTag extends CommandProcessor {

	public Setting setting = new Setting();
	
	@Override
	protected void parseAsciiLine(List<String> tokens) throws Exception {
		setting.tag = tokenStripQuote();
		setting.tagno = tokenStripQuote();
	}
	
	public class Setting {
		public String tag;
		public String tagno;
	}
}
