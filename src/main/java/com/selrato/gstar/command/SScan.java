/*
 * Parses a CSV body of scan settings into a map from measurement group id to scan interval in
 * milliseconds. Rows that do not have exactly three fields are ignored. Groups whose interval is
 * zero are left out, so getMeasureGroupIds lists only groups with a nonzero interval, in ascending
 * id order.
 */
package com.selrato.gstar.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class SScan extends CommandProcessor {
    protected int intervalMillis;
    protected List<Integer> measureGroups = new ArrayList<Integer>();
    protected List<Integer> intervalMillisList = new ArrayList<Integer>();
    protected Map<Integer, ScanInfo> map = new TreeMap<>();


    /* (non-Javadoc)
     * @see com.selrato.gstar.command.CommandProcessor#parseBodyAscii()
     */
    @Override
    protected void parseBodyAscii() throws Exception {
    	List<ArrayList<String>> matrix = getCsvMatrix();
    	for (List<String> list: matrix) {
			if (list.size() == 3){
				setCurrentLine(list, 1);
				int groupId = tokenInt();
				long intervalMillis = tokenMillis();
				// A zero interval means the group is not recorded, so getScanInfo returns null for
				// it.
				if (intervalMillis == 0) {
					continue;
				}
				// If a group id repeats, the later row wins.
				map.put(groupId, new ScanInfo((int)intervalMillis));
			}
    	}
    }

    public List<Integer> getMeasureGroupIds() {
    	// Returns a copy, so callers cannot change the map through it.
    	return new ArrayList<Integer>(map.keySet());
    }

    public ScanInfo getScanInfo(int groupId) {
    	return map.get(groupId);
    }

    public static class ScanInfo {
    	public int intervalMillis;
    	public ScanInfo(int intervalMillis) {
    		this.intervalMillis = intervalMillis;
    	}
    }
}
