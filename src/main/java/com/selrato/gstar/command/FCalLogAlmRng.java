/*
 * Stores the first two columns of a reply row as lower and upper strings; with several rows the
 * last one wins.
 */
package com.selrato.gstar.command;

import java.util.List;

public class FCalLogAlmRng extends CommandProcessor {

	Setting setting = new Setting();
	public static class Setting {
		public String lowerStr;
		public String upperStr;
	}

	public Setting getSetting() {
		return this.setting;
	}

	@Override
	protected void parseAsciiLine(List<String> list) throws Exception {
		this.setting.lowerStr = list.get(0);
		this.setting.upperStr = list.get(1);
	}
}
