/*
 * Parses a CSV body into session keys, a colon-separated config key, recording and math flags, and
 * an MB_REC flag list. Rows with exactly two cells fill a lookup map that is read after the loop,
 * while an MB_REC row with more cells becomes the flag list. Long and int fields stay -1 and flags
 * stay false when their key is absent.
 */
package com.selrato.gstar.command;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * AL/STAT/EX
 * 
 *
 */
public class FStatEx extends CommandProcessor {
	
	public enum ConfigKeyType {
		ENTIRE, STATUS, MONITOR, IO, SYSTEM, HIDDEN, RECREATE;
	};
	
	protected long sessionKeyD = -1;
	protected long sessionKeyE1 = -1;
	protected long sessionKeyE2 = -1;
	protected int configKey = -1;
	/**
	 * Holds one slot per ConfigKeyType, indexed by ordinal; parseKey fills the slots in
	 * declaration order.
	 */
	protected int[] configKeyArray = new int[ConfigKeyType.values().length];
	protected boolean recording = false;
	protected boolean calculating = false;
	protected List<Boolean> mbreclist = new ArrayList<>();
	
	@Override
	protected void parseBodyAscii() throws Exception {
		List<ArrayList<String>> matrix = getCsvMatrix();
		
		Map<String, String> map = new HashMap<>();
		for (List<String> t : matrix) {
			if ((t!=null) && (t.size() == 2)) {
				// A repeated key keeps the value from its last row.
				map.put(t.get(0), t.get(1));
			}
			// A later MB_REC row replaces the list from an earlier one.
			if ((t.size() > 2) && ("MB_REC".equals(t.get(0)))) {
				mbreclist = parseRecList(t);
			}
		}
		String key;
		key = "KEY";
		if (map.containsKey(key)) {
			parseKey(map.get(key));
		}
		
		key = "SESSION-D";
		if (map.containsKey(key)) {
			sessionKeyD = Long.parseLong(map.get(key), 10);
		}
		
		key = "SESSION-E1";
		if (map.containsKey(key)) {
			sessionKeyE1 = Long.parseLong(map.get(key), 10);
		}
		
		key = "SESSION-E2";
		if (map.containsKey(key)) {
			sessionKeyE2 = Long.parseLong(map.get(key), 10);
		}
		
		key = "REC";
		if (map.containsKey(key)) {
			recording = Integer.parseInt(map.get(key), 10) == 1;
		}
		
		key = "MATH";
		if (map.containsKey(key)) {
			int s = Integer.parseInt(map.get(key), 10);
			// MATH values 1 and 3 count as calculating, while 0 or 2 give false.
			calculating = (s == 1) || (s == 3 );
		}
	}

	/**
	 * Cell 0 holds the MB_REC label, so reading starts at 1, and only a cell equal to "1" becomes
	 * true. For example, MB_REC,1,0,1 gives [true, false, true].
	 */
	private List<Boolean> parseRecList(List<String> tokens) {
		List<Boolean> list = new ArrayList<>();
		
		for (int i = 1; i < tokens.size(); i++) {
			list.add(tokens.get(i).equals("1"));
		}
		
		return list;
	}
	
	/**
	 * Needs at least seven colon-separated fields; with fewer, configKeyArray and configKey stay
	 * unchanged. Extra fields are ignored, and configKey repeats field 0, the ENTIRE slot.
	 */
	protected void parseKey(String value) {
		List<String> tokens = split(value, ":");
		if (tokens.size() >= configKeyArray.length) {
			for (int i = 0; i < configKeyArray.length; i++) {
				configKeyArray[i] = Integer.parseInt(tokens.get(i), 10);
			}
			
			configKey = Integer.parseInt(tokens.get(0), 10);
		}
	}
	
	public long getSessionKeyD() {
		return sessionKeyD;
	}
	
	public int getConfigKey () {
		return configKey;
	}
	
	public long getSessionKeyE1() {
		return sessionKeyE1;
	}

	public long getSessionKeyE2 () {
		return sessionKeyE2;
	}

	public boolean isRecording() {
		return recording;
	}
	
	public boolean isCalculating() {
		return calculating;
	}
	
	public int[] getConfigKeyArray() {
		// Returns a copy, so callers cannot change the stored keys.
		return configKeyArray.clone();
	}
	
	public int getConfigKey(ConfigKeyType type) {
		return configKeyArray[type.ordinal()];
	}

	public List<Boolean> getMbreclist() {
		return mbreclist;
	}
}
