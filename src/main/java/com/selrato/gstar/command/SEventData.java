/*
 * Holds event-data recording settings for two measurement groups. Parsing fills one of two fixed
 * slots, chosen by the group number on the line, and building emits one SEventData command from a
 * single Setting. Each enum maps its command text to a constant and back, and returns null for
 * unknown text.
 */
package com.selrato.gstar.command;

import java.util.ArrayList;
import java.util.List;

public class SEventData extends CommandProcessor {

	public List<Setting> settings = new ArrayList<>();
	
	public SEventData() {
		// Both slots exist from the start, so settings.get(measGrNo - 1) stays in range for group
		// 1 or 2.
		for (int i = 0; i < 2; i++) {
			settings.add(new Setting());
		}
	}
	
	@Override
	protected void parseAsciiLine(List<String> tokens) throws Exception {
		int measGrNo = tokenInt();
		// Lines for any other group number are ignored and leave both slots unchanged.
		if (measGrNo == 1 || measGrNo == 2) {
			// settings[0] is For MeasGr.1 and settings[1] is for MeasGr.2
			Setting grSetting = settings.get(measGrNo - 1); 
			grSetting.measGrNo = measGrNo;
			grSetting.recInterval = RecInterval.getFromCommandType(token());
			grSetting.actionMode = ActionMode.getFromCommandType(token());
			grSetting.dataLength = DataLength.getFromCommandType(token());
			grSetting.preTrigger = PreTrigger.getFromCommandType(token());
			grSetting.triggerSourceKey = OnOff.getFromCommandType(token());
		}
	}

	@Override
	public void doBuildCommand(Object obj) {
		// The cast throws ClassCastException for anything but a Setting. Every enum field must be
		// non-null, or reading commandStr throws NullPointerException.
		Setting grSetting = (Setting) obj;
		
		int measGrNo = 1; // default
		// A measGrNo of 0 is the field default for a Setting that parsing never filled, and it is
		// sent as group 1.
		if (grSetting.measGrNo != 0) {
			measGrNo = grSetting.measGrNo;
		}
		
		tokenList.add("SEventData");
		tokenList.add(String.valueOf(measGrNo));
		tokenList.add(grSetting.recInterval.commandStr);
		tokenList.add(grSetting.actionMode.commandStr);
		tokenList.add(grSetting.dataLength.commandStr);
		tokenList.add(grSetting.preTrigger.commandStr);
		tokenList.add(grSetting.triggerSourceKey.commandStr);
	}	

	public static class Setting {
		/**
		 * 0 means unset; parsing only writes 1 or 2.
		 */
		public int measGrNo = 0;
		public RecInterval recInterval;
		public ActionMode actionMode;
		public DataLength dataLength;
		public PreTrigger preTrigger;
		public OnOff triggerSourceKey;
	}
	
	public enum RecInterval {
		INTVL_1MS("1ms", 1),
		INTVL_2MS("2ms", 2),
		INTVL_5MS("5ms", 5),
		INTVL_10MS("10ms", 10),
		INTVL_20MS("20ms", 20),
		INTVL_50MS("50ms", 50),
		INTVL_100MS("100ms", 100),
		INTVL_200MS("200ms", 200),
		INTVL_500MS("500ms", 500),
		INTVL_1S("1s", 1000),
		INTVL_2S("2s", 2000),
		INTVL_5S("5s", 5000),
		INTVL_10S("10s", 10000),
		INTVL_15S("15s", 15000),
		INTVL_20S("20s", 20000),
		INTVL_30S("30s", 30000),
		INTVL_1MIN("1min", 60000),
		INTVL_2MIN("2min", 60000 * 2),
		INTVL_5MIN("5min", 60000 * 5),
		INTVL_10MIN("10min", 60000 * 10),
		INTVL_15MIN("15min", 60000 * 15),
		INTVL_20MIN("20min", 60000 * 20),
		INTVL_30MIN("30min", 60000 * 30);
		
		String commandStr;
		/**
		 * The interval in milliseconds. For example, INTVL_2MIN holds 60000 * 2 = 120000, and the
		 * largest, 30 minutes, is 1800000 and fits an int.
		 */
		public int intervalMillis;
		
		RecInterval(String commandStr, int intervalMillis) {
			this.commandStr = commandStr;
			this.intervalMillis = intervalMillis;
		}
		
		/**
		 * The text must match exactly, so a null or differently cased string finds no constant and
		 * returns null.
		 */
		public static RecInterval getFromCommandType(String commandStr) {
			for (RecInterval val: values()) {
				if (val.commandStr.equals(commandStr)) {
					return val;
				}
			}
			return null;
		}
		
		/**
		 * Reverse lookup by interval: 120000 gives INTVL_2MIN, and 3000, which no constant holds,
		 * gives null.
		 */
		public static RecInterval getFromIntervalMillis(int millis) {
			for (RecInterval val: values()) {
				if (val.intervalMillis == millis) {
					return val;
				}
			}
			return null;
		}
	}
	
	public enum ActionMode {
		FREE("Free"),
		SINGLE_TRIGGER("SingleTrigger"),
		REPEAT_TRIGGER("RepeatTrigger");
		
		String commandStr;
		
		ActionMode(String commandStr) {
			this.commandStr = commandStr;
		}
		
		public static ActionMode getFromCommandType(String str) {
			for (ActionMode val: values()) {
				if (val.commandStr.equals(str)) {
					return val;
				}
			}
			return null;
		}
	}
	
	public enum DataLength {
		DATA_LEN_2MIN("2min"),
		DATA_LEN_5MIN("5min"),
		DATA_LEN_10MIN("10min"),
		DATA_LEN_20MIN("20min"),
		DATA_LEN_30MIN("30min"),
		DATA_LEN_1H("1h"),
		DATA_LEN_2H("2h"),
		DATA_LEN_3H("3h"),
		DATA_LEN_4H("4h"),
		DATA_LEN_6H("6h"),
		DATA_LEN_8H("8h"),
		DATA_LEN_12H("12h"),
		DATA_LEN_1DAY("1day"),
		DATA_LEN_2DAY("2day"),
		DATA_LEN_3DAY("3day"),
		DATA_LEN_5DAY("5day"),
		DATA_LEN_7DAY("7day"),
		DATA_LEN_14DAY("14day"),
		DATA_LEN_31DAY("31day");
		
		String commandStr;
		
		DataLength(String commandStr) {
			this.commandStr = commandStr;
		}
		
		public static DataLength getFromCommandType(String str) {
			for (DataLength val: values()) {
				if (val.commandStr.equals(str)) {
					return val;
				}
			}
			return null;
		}
	}
	
	public enum PreTrigger {
		PRE_TRIG_0("0"),
		PRE_TRIG_5("5"),
		PRE_TRIG_25("25"),
		PRE_TRIG_50("50"),
		PRE_TRIG_75("75"),
		PRE_TRIG_95("95"),
		PRE_TRIG_100("100");
		
		public String commandStr;
		
		PreTrigger(String commandStr) {
			this.commandStr = commandStr;
		}

		public static PreTrigger getFromCommandType(String str) {
			for (PreTrigger val: values()) {
				if (val.commandStr.equals(str)) {
					return val;
				}
			}
			return null;
		}
	}
}
