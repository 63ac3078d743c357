/*
 * Collects the first column of every reply row as an option code and sets one Setting flag for
 * each of five known codes; unknown codes are ignored.
 */
package com.selrato.gstar.command;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class EquipmentOption extends CommandProcessor {

	Setting setting = new Setting();

	public Setting getSetting() {
		return setting;
	}

	@Override
	protected void parseBodyAscii() throws Exception {
		List<ArrayList<String>> matrix = getCsvMatrix();
		Set<String> optionCodes = new HashSet<String>();
		for (List<String> list : matrix) {
			setCurrentLine(list, 0);
			optionCodes.add(token());
		}
		// Flags are only ever set to true here, so a reused instance keeps flags from earlier
		// replies.
		if (optionCodes.contains("/C2")) {
			setting.RS232 = true;
		}
		if (optionCodes.contains("/C3")) {
			setting.RS422 = true;
		}
		if (optionCodes.contains("/D5")) {
			setting.VGA = true;
		}
		if (optionCodes.contains("/MT")) {
			setting.Math = true;
		}
		if (optionCodes.contains("/MC")) {
			setting.Commu = true;
		}
	}

	public static class Setting {
		public boolean RS232 = false;
		public boolean RS422 = false;
		public boolean VGA = false;
		public boolean Math = false;
		public boolean Commu = false;
	}

}
