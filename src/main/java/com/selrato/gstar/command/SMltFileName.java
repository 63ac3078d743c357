/*
 * Collects per-group file name rules into a TreeMap of SFileName.Setting keyed by group number,
 * and builds an SMltFileName command from the lowest-numbered entry only.
 */
package com.selrato.gstar.command;

import java.util.List;
import java.util.TreeMap;

public class SMltFileName extends CommandProcessor {

	public Setting setting = new Setting();
	
	@Override
	protected void parseAsciiLine(List<String> tokens) throws Exception {
		SFileName.Setting subs = new SFileName.Setting();
		int recGrNo = tokenInt();
		subs.rule = SFileName.Rule.getFromCommandType(token());
		subs.designatedFilename = tokenStripQuote();
		setting.filenameMap.put(recGrNo, subs);
	}
	
	@Override
	public void doBuildCommand(Object object) {
		if (object instanceof Setting) {
			Setting setting = (Setting) object;
			// firstKey throws NoSuchElementException on an empty map, so at least one entry must
			// be present.
			int bno = setting.filenameMap.firstKey();
			SFileName.Setting sf = setting.filenameMap.firstEntry().getValue();
			push("SMltFileName");
			push(bno);
			push(sf.rule.commandStr);
			// As in SFileName, the quoted name follows only the Date and Serial rules.
			if (sf.rule == SFileName.Rule.DATE || sf.rule == SFileName.Rule.SERIAL) {
				pushQuote(sf.designatedFilename);
			}
		}
	}	
	
	public static class Setting {
		public TreeMap<Integer, SFileName.Setting> filenameMap = new TreeMap<>();
	};
}
