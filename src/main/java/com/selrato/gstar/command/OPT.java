/*
 * Takes the first field of each CSV row as an option code and sets a Setting flag for each known
 * code that is present.
 */
package com.selrato.gstar.command;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class OPT extends CommandProcessor {

	public Setting getSetting(){
		return setting;
	}


	public static class Setting{
		public boolean RS232 = false;
		public boolean RS422 = false;
		public boolean VGA = false;
		public boolean Math = false;
		public boolean Commu = false;
		public boolean Log = false;
	}

	public Setting setting = new Setting();

	@Override
	protected void parseBodyAscii() throws Exception {
		
		final List<ArrayList<String>> matrix = getCsvMatrix();
		
		// A set is used, so repeated rows make no difference and the order of rows does not
		// matter.
		Set<String> optionCodes = new HashSet<String>();
		
		for(List<String> list: matrix){
			setCurrentLine(list, 0);
			optionCodes.add(token());
		}
		
		// Flags start false and are only ever set to true, so codes that are not recognised are
		// ignored.
		if(optionCodes.contains("/C2")){
			setting.RS232 = true;
		}
		if(optionCodes.contains("/C3")){
			setting.RS422 = true;
		}
		if(optionCodes.contains("/D5")){
			setting.VGA = true;
		}
		if(optionCodes.contains("/MT")){
			setting.Math = true;
		}
		if(optionCodes.contains("/MC")){
			setting.Commu = true;
		}
		if(optionCodes.contains("/LG")){
			setting.Log = true;
		}
	}
}
