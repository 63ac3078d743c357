/*
 * Reads the master scan group number into setting as an integer.
 */
package com.selrato.gstar.command;

import java.util.List;

public class SMasterScanGrp extends CommandProcessor {

	public Setting setting = new Setting();
	
	@Override
	protected void parseAsciiLine(List<String> tokens) throws Exception {
		setting.masterGrpNo = tokenInt();
	}
	
	public static class Setting {

		public int masterGrpNo;
	}
}
