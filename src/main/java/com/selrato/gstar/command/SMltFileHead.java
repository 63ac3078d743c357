/*
 * Collects numbered, quoted file headers into a TreeMap and builds one SMltFileHead command from
 * the lowest-numbered entry only.
 */
package com.selrato.gstar.command;

import java.util.List;
import java.util.TreeMap;

public class SMltFileHead extends CommandProcessor {

	Setting setting = new Setting(); 
	
	public Setting getSetting() {
		return setting;
	}
	
	@Override
	protected void parseAsciiLine(List<String> tokens) throws Exception {
		int no = tokenInt();
		String fhead = tokenStripQuote();
		setting.fileheadMap.put(no, fhead);
	}
	
	@Override
	public void doBuildCommand(Object object) {
		if (object instanceof Setting) {
			Setting setting = (Setting) object;
			push("SMltFileHead");
			// firstKey throws NoSuchElementException on an empty map, so at least one header must
			// be present. When parsing, a repeated number replaces the earlier header.
			push(setting.fileheadMap.firstKey());
			pushQuote(setting.fileheadMap.firstEntry().getValue());
		}
	}	

	public static class Setting {
		public TreeMap<Integer, String> fileheadMap = new TreeMap<>();		
	}
}
