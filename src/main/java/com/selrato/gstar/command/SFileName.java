/*
 * Reads the file naming rule and a quoted designated file name into setting, and rebuilds the
 * SFileName command from a Setting.
 */
package com.selrato.gstar.command;

import java.util.List;

public class SFileName extends CommandProcessor {

	public Setting setting = new Setting();
	
	@Override
	protected void parseAsciiLine(List<String> toks) throws Exception {
		setting.rule = Rule.getFromCommandType(token());
		setting.designatedFilename = tokenStripQuote();
	}
	
	@Override
	public void doBuildCommand(Object object) {
		if (object instanceof Setting) {
			Setting setting = (Setting) object;
			push("SFileName");
			push(setting.rule.commandStr);
			// The quoted name is added only for the Date and Serial rules; with Batch the command
			// ends after the rule.
			if (setting.rule == Rule.DATE || setting.rule == Rule.SERIAL) {
				pushQuote(setting.designatedFilename);
			}
		}
	}

	public static class Setting {
		public Rule rule;
		public String designatedFilename;
	}	
	
	public enum Rule {
		/**
		 * SMltFileName also uses Rule to parse and build its per-group entries.
		 */
		DATE("Date"), SERIAL("Serial"), BATCH("Batch");
		
		String commandStr;
		
		Rule(String commandStr) {
			this.commandStr = commandStr;
		}
		
		public static Rule getFromCommandType(String str) {
			for (Rule val: values()) {
				if (val.commandStr.equals(str)) {
					return val;
				}
			}
			return null;
		}
	}
}
