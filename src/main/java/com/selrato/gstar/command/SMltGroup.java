/*
 * Reads group lines keyed by both a batch group number and a display group number into a TreeMap,
 * reusing SGroup's setting type and channel id normalization.
 */
package com.selrato.gstar.command;

import java.util.List;
import java.util.TreeMap;

public class SMltGroup extends CommandProcessor {

	protected TreeMap<GroupInfo, SGroup.GroupSetting> groupSettingMap = new TreeMap<>();
	
	public static final class GroupInfo implements Comparable<GroupInfo> {
		
		public int batchGrNo;
		public int dispGrNo;
		
		@Override
		public int compareTo(GroupInfo that) {
			if (that.batchGrNo != this.batchGrNo) {
				return this.batchGrNo - that.batchGrNo;
			} else if (that.dispGrNo != this.dispGrNo) {
				return this.dispGrNo - that.dispGrNo;
			} else {
				return 0;
			}
		}
		
		public GroupInfo(int batchGrNo, int dispGrNo) {
			this.batchGrNo = batchGrNo;
			this.dispGrNo = dispGrNo;
		}
	}
	
	@Override
	protected void parseAsciiLine(List<String> tokens) throws Exception {
		// Lines without exactly six tokens are ignored.
		if (tokens.size() != 6) {
			return;
		}
		int batchGrNo = tokenInt();
		int dispGrNo = tokenInt();
		boolean groupActive = tokenOnOff();
		String groupName = tokenStripQuote();
		List<String> chIds0 = split(tokenStripQuote(), "\\.");
		GroupInfo info = new GroupInfo(batchGrNo, dispGrNo);
		SGroup.GroupSetting setting = new SGroup.GroupSetting(groupActive, groupName, SGroup.getNormalizedChIds(chIds0));
		groupSettingMap.put(info, setting);
	}
	
	public TreeMap<GroupInfo, SGroup.GroupSetting> getGroupSettingMap() {
		return groupSettingMap;
	}
}
