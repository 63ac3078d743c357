/*
 * Reads alarm settings from CSV rows into Setting objects and builds a command from one Setting in
 * the same field order. A row gives channel, alarm number and an on/off flag; an active alarm
 * continues with type, threshold, detection flag, output kind and, unless output is OFF, a
 * destination.
 */
package com.selrato.gstar.command;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SAlarm extends CommandProcessor {
	
	/**
	 * One entry per parsed row, appended before the row is read, so a row that throws leaves a
	 * partly filled entry behind.
	 */
	List<Setting> settings = new ArrayList<Setting>();
	public List<Setting> getAlarmSettings() {
		return settings;
	}

	public static class Setting {
		public String chId;
		public int alarmNo;
		public AlarmType type;
		public double doubleValue; // full value. 1.0, 1000, 2000 etc
		public double man;
		public int exp;
		public String expValueStr;
		public int value;
		public boolean detecting;
		public OutputType output;
		public String outputDest;
		boolean expStyle = false;
		public boolean isExpStyle() {
			return expStyle;
		}
		public void setExpStyle(boolean expStyle) {
			this.expStyle = expStyle;
		}
	}
	public static enum AlarmType {
		OFF, H, L, DH, DL, RH, RL, TH, TL, D,
	}
	public static enum OutputType {
		OFF, DO, SW,
	}
	@Override
	protected void parseBodyAscii() throws Exception {
		List<ArrayList<String>> matrix = getCsvMatrix();
		for (List<String> list : matrix) {
			setCurrentLine(list, 1);
			Setting setting = new Setting();
			settings.add(setting);
			
			String chId = token();
			int alarmNo = tokenInt();
			setting.chId = chId;
			setting.alarmNo = alarmNo;
			
			boolean onOff = tokenOnOff();
			if (!onOff) {
				setting.type = AlarmType.OFF;
				continue;
			}
			// valueOf requires an exact AlarmType name after upper-casing and throws otherwise.
			setting.type = AlarmType.valueOf(tokenUpper());
			 
			String valueStr = token();
			// A whole match such as "1.5E+3" keeps its text for rebuilding and stores mantissa 1.5
			// and exponent 3 with "+" removed; any other text must parse as an integer.
			Pattern p = Pattern.compile("([-\\d.]+)E([-+\\d]+)");
			Matcher m = p.matcher(valueStr);
			if (m.matches()) {
				setting.doubleValue = parseDouble(valueStr);
				setting.expValueStr = valueStr;
				if (m.matches()) {
					setting.man = parseDouble(m.group(1));
					setting.exp = parseInt(m.group(2).replace("+", ""));
				}
				setting.expStyle = true;
			} else {
				setting.value = parseInt(valueStr);
			}
			
			setting.detecting = tokenOnOff();
			setting.output = OutputType.valueOf(tokenUpper());
			if (setting.output != OutputType.OFF) {
				setting.outputDest = token();
			}
		}
	}

	@Override
	public void doBuildCommand(Object param) {
		// Non-Setting params push nothing; an OFF type stops after the on/off flag, as parsing
		// does.
		if (!(param instanceof Setting)) return;
		Setting setting = (Setting)param;
		push("SAlarmIO");
		push(setting.chId);
		push(setting.alarmNo);
		boolean on = setting.type != AlarmType.OFF;
		push(on);
		if (on) {
			push(setting.type.name());
			if (setting.expStyle) {
				push(setting.expValueStr);
			} else {
				push(setting.value);
			}
			push(setting.detecting);
			push(setting.output.name());
			
			if (setting.output != OutputType.OFF) {
				push(setting.outputDest);
			}
		}
	}
}
