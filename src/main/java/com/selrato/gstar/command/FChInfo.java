/*
 * Parses a channel list reply, turning each matching line into a Setting and indexing the results
 * by channel id. Lines are read whole with getLineList() rather than split into CSV rows, and
 * lines that don't fit the pattern are skipped without error.
 */
package com.selrato.gstar.command;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FChInfo extends CommandProcessor {
	protected List<Setting> settings = new ArrayList<Setting>();
	protected Map<String, Setting> settingMap = new HashMap<String, Setting>();
	
	public List<Setting> getChInfoSettings() {
		return settings;
	}
	public Map<String, Setting> getChInfoSettingMap(){
		return settingMap;
	}
	
	@Override
	protected void parseBodyAscii() throws Exception {
		// each line: status, channel id, unit, decimal position
		Pattern linepat = Pattern.compile("(N|D|S) ([AC0-9]{4}) (\\S*) *,(\\d{2})");
		for(String line : getLineList())  {
			Matcher matcher = linepat.matcher(line);
			if(matcher.matches() && matcher.groupCount() == 4){
				Setting setting = new Setting();
				setting.status = DataStatusAbbrev.valueOf(matcher.group(1)).expand();
				setting.chId = matcher.group(2);
				setting.unit = matcher.group(3);
				setting.decimalPosition = parseInt(matcher.group(4));
				this.settings.add(setting);
			}
		}
		// When two lines share a chId the list keeps both but the map holds the later one.
		for (Setting setting : settings) {
			this.settingMap.put(setting.chId, setting);
		}
	}

	public static class Setting {
		public DataStatus status;
		public String chId;
		public String unit;
		public int decimalPosition;
		@Override
		public String toString() {
			return "Setting [status=" + status + ", chId=" + chId + ", unit="
					+ unit + ", decimalPosition=" + decimalPosition + "]";
		}		
	}

	public enum DataStatus {
		NORMAL, DIFF, SKIP
	}

	private interface DataStatusTeller {
		DataStatus expand();
	}

	/**
	 * The pattern only captures N, D or S, so valueOf() in parseBodyAscii() always finds a
	 * constant here.
	 */
	private enum DataStatusAbbrev implements DataStatusTeller {
		N {
			@Override
			public DataStatus expand() {
				return DataStatus.NORMAL;
			}
		},
		D {
			@Override
			public DataStatus expand() {
				return DataStatus.DIFF;
			}
		},
		S {
			@Override
			public DataStatus expand() {
				return DataStatus.SKIP;
			}
		};
	}
}
