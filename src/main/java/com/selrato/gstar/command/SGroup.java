/*
 * Reads group definitions from the CSV body into a map keyed by group number. Each entry holds the
 * active flag, the group name and a normalized channel id list. SMltGroup shares the static
 * normalizer.
 */
package com.selrato.gstar.command;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SGroup extends CommandProcessor {
	
	/**
	 * The TreeMap keeps entries in ascending group number order, and a repeated number replaces
	 * the earlier entry.
	 */
	protected TreeMap<Integer, GroupSetting> groupSettingMap = new TreeMap<>(); // <grno, setting>
	
	public static class GroupSetting {
		public boolean active;
		public String name;
		public List<String> chIds;
		
		public GroupSetting(boolean active, String name, List<String> chIds) {
			this.active = active;
			this.name = name;
			this.chIds = chIds;
		}
		
		@Override
		public String toString() {
			return "GroupSetting [active=" + active + ", name=" + name + ", chIds=" + chIds + "]";
		}
	}

	// A/C channels become a prefix plus a zero-padded 3-digit number, I/O channels a zero-padded 4-digit number; other ids are dropped
	public static List<String> getNormalizedChIds(List<String> chIds) {
		List<String> result = new ArrayList<>();

		// For example, "A5" becomes "A005" and "12" becomes "0012". "C1234" matches neither
		// pattern, because it has four digits after the letter, so it is dropped.
		Pattern patternAC = Pattern.compile("^([AC])(\\d{1,3})$");
		Pattern patternIO = Pattern.compile("^(\\d{1,4})$");
		
		for (String chId: chIds) {
			Matcher ma = patternAC.matcher(chId);
			if (ma.matches()) {
				result.add(String.format("%s%03d", ma.group(1), Integer.parseInt(ma.group(2), 10)));
				continue;
			}
			ma = patternIO.matcher(chId);
			if (ma.matches()) {
				result.add(String.format("%04d", Integer.parseInt(ma.group(1), 10)));
			}
		}
		return result;
	}
	
	@Override
	protected void parseBodyAscii() throws Exception {
		List<ArrayList<String>> csvMatrix = getCsvMatrix();
		for (List<String> line: csvMatrix) {
			// Rows with any other column count are skipped.
			if (line.size() == 5) {
				setCurrentLine(line, 1);
				int grno = tokenInt();
				boolean groupActive = tokenOnOff();
				String groupName = tokenStripQuote();
				// The channel list is one quoted field with ids separated by dots. The regex
				// escapes the dot so that it does not match any character.
				List<String> chIds0 = split(tokenStripQuote(), "\\.");
				GroupSetting setting = new GroupSetting(groupActive, groupName, getNormalizedChIds(chIds0));
				groupSettingMap.put(grno, setting);
			}
		}
	}

	public TreeMap<Integer, GroupSetting> getGroupSettingMap() {
		return groupSettingMap;
	}
}
