/*
 * Parses one batch settings line into the three enum fields of the public setting.
 */
package com.selrato.gstar.command;

import java.util.List;

public class SBatch extends CommandProcessor {

	public Setting setting = new Setting();
	
	@Override
	protected void parseAsciiLine(List<String> tokens) throws Exception {
		// The three token() calls fill use, lot number digits and auto-increment in that order, so
		// their order must match the field order of the line. Text that matches no constant leaves
		// that field null.
		setting.use = OnOff.getFromCommandType(token());
		setting.lotNoNumDigits = LotNoNumDigits.getFromCommandType(token());
		setting.autoIncrement = OnOff.getFromCommandType(token());
	}
	
	public static class Setting {
		
		public OnOff use;
		public LotNoNumDigits lotNoNumDigits;
		public OnOff autoIncrement;
	}
	
	enum LotNoNumDigits {
		OFF("Off"),
		DIGITS_4("4"),
		DIGITS_6("6"),
		DIGITS_8("8");
		
		String commandStr;
		
		LotNoNumDigits(String commandStr) {
			this.commandStr = commandStr;
		}
		
		public static LotNoNumDigits getFromCommandType(String str) {
			for (LotNoNumDigits val: values()) {
				if (val.commandStr.equals(str)) {
					return val;
				}
			}
			return null;
		}
	}
}
