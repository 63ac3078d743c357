/*
 * Reads the file format (Binary or Text) into setting and rebuilds the SFileFormat command from a
 * Setting.
 */
package com.selrato.gstar.command;

import java.util.List;

public class SFileFormat extends CommandProcessor {
	
	public Setting setting = new Setting();

	@Override
	protected void parseAsciiLine(List<String> tokens) throws Exception {
		// Any text other than exactly "Binary" or "Text" leaves format null.
		setting.format = Format.getFromCommandType(token());
	}

	@Override
	public void doBuildCommand(Object obj) {
		if (obj instanceof Setting) {
			Setting setting = (Setting) obj;
			push("SFileFormat");
			// format must be non-null here, or reading commandStr throws NullPointerException.
			push(setting.format.commandStr);
		}
	}

	public static class Setting {
		public Format format;
	}
	
	public enum Format {
		BINARY("Binary"), TEXT("Text");
		
		String commandStr;
		
		Format(String commandStr) {
			this.commandStr = commandStr; 
		}
		public static Format getFromCommandType(String str) {
			for (Format val: values()) {
				if (val.commandStr.equals(str)) {
					return val;
				}
			}
			return null;
		}
	}
}
