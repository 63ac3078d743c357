/*
 * Fills product name (with quotes removed), serial, MAC and firmware version from the tokens of
 * one reply line, in that order.
 */
package com.selrato.gstar.command;

import java.util.List;

public class INF extends CommandProcessor {
	
	public class Setting{
		public String productName;
		public String serial;
		public String mac;
		public String firmVersion;
	}
	
	public Setting setting = new Setting();

	@Override
	protected int getInitialTokenIndex() {
		return 0;
	}

	@Override
	protected void parseAsciiLine(List<String> tokens) {
		setting.productName = tokenStripQuote();
		setting.serial = token();
		setting.mac = token();
		setting.firmVersion = token();
	}

}
