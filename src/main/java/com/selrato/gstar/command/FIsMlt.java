/*
 * Reads one ASCII line into setting: a yes/no flag for MLT batch use, then a batch count only when
 * that flag is set.
 */
package com.selrato.gstar.command;

import java.util.List;

public class FIsMlt extends CommandProcessor {
	
	public static class Setting {
		/**
		 * MLTバッチ使用
		 */
		public boolean usingMltBatch;
		
		/**
		 * MLTバッチ使用時のバッチ数
		 */
		public int numBatch;
	}
	
	public Setting setting = new Setting();
	
	/* (非 Javadoc)
	 * @see com.selrato.gstar.command.CommandProcessor#parseAsciiLine(java.util.List)
	 */
	@Override
	protected void parseAsciiLine(List<String> tokens) throws Exception {
		setCurrentLine(tokens, 0);
		setting.usingMltBatch = tokenYesNo();
		
		// When the flag is false, numBatch is left as it was, which is 0 on a fresh Setting.
		if (setting.usingMltBatch) {
			setting.numBatch = tokenInt();
		}
	}
	
	public Setting getSetting() {
		return setting;
	}
}
