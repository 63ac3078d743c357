/*
 * Stores the quote-stripped token read from each ASCII line into the single btid setting.
 */
package com.selrato.gstar.command;

import java.util.List;

public class SBTID extends CommandProcessor {
	
	public class Setting {
		public String btid;
	}
	public Setting setting = new Setting();
	@Override
	protected void parseAsciiLine(List<String> values) throws Exception {
		setting.btid = tokenStripQuote();
	}
}
