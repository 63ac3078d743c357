/*
 * Reads lines such as "MATH1-100" into a range per channel kind and turns the COMM and MATH ranges
 * into channel ids.
 */
package com.selrato.gstar.command;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GRP extends CommandProcessor {
	
	enum Key{
		IO, MATH, COMM , GROUP, IP, SECURITY, MULTIBATCH, CALIB, SERVER, INSTRU, MEASMODE
	}

	public static class Range{
		public int min;
		public int max;
		
		public Range(int min, int max){
			this.min = min;
			this.max = max;
		}
	}

	public static class Setting {
		Map<Key, Range> map = new HashMap<GRP.Key, GRP.Range>();
	}

	Setting setting = new Setting();

	@Override
	protected int getInitialTokenIndex() {
		return 0;
	}

	@Override
	protected void parseAsciiLine(List<String> tokens) throws Exception {	
		// Only the first token of the line is matched against the pattern.
		final String str = token();
		final String regex = "(\\D+)(\\d+)-(\\d+)";

		final Pattern r = Pattern.compile(regex);
		final Matcher m = r.matcher(str);
		if (m.find( )) {
			// The letters before the number must be an exact Key name, or valueOf throws; a later
			// line with the same key replaces the earlier range.
			Key key = Key.valueOf(m.group(1));
			setting.map.put(key, new Range(Integer.parseInt(m.group(2), 10), Integer.parseInt(m.group(3), 10)));
		}
	}
	
	/**
	 * Only COMM and MATH give ids, with three-digit zero padding; a MATH range of 1-3 gives A001,
	 * A002 and A003, and any other key or a missing key gives an empty list.
	 */
	public List<String> getChList(Key key){
		List<String> chIds = new ArrayList<String>();
		
		if(setting.map.containsKey(key)){
			if(key == Key.COMM || key == Key.MATH){
				final Range r = setting.map.get(key);
				String s = (key == Key.COMM) ? "C%03d":"A%03d";
				for(int i = r.min; i<=r.max; i++){
					chIds.add(String.format(s, i));
				}
			}
		}
		return chIds;
	}
	
	public List<String> getMathChList(){
		return getChList(Key.MATH);
	}

	public List<String> getCommChList(){
		return getChList(Key.COMM);
	}
}
