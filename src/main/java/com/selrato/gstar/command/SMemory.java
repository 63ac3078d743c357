/*
 * Parses the recording mode from a one-row body and builds the SMemory command from a RecMode,
 * mapping "+" in the command text to "_" in constant names.
 */
package com.selrato.gstar.command;

import java.util.ArrayList;
import java.util.List;

public class SMemory extends CommandProcessor {

	RecMode recMode;
	
	@Override
	protected void parseBodyAscii() throws Exception {
		List<ArrayList<String>> csvMatrix = getCsvMatrix(); 
		if (csvMatrix.size() == 1) {
			List<String> line = csvMatrix.get(0);
			if (line.size() == 2) {
				// valueOf throws IllegalArgumentException for text with no matching constant. Any
				// other body shape leaves recMode null.
				recMode = RecMode.valueOf(line.get(1).replaceAll("\\+", "_")); // E1+E2 -> E1_E2
			}
		}
	}

	public RecMode getRecMode() {
		return recMode;
	}
	
	public enum RecMode {
		D, 
		D_E1,
		D_E2,
		E1,
		E2,
		E1_E2,
	}

	@Override
	public void doBuildCommand(Object obj) {
		RecMode recMode = (RecMode) obj;
		tokenList.add("SMemory");
		tokenList.add(recMode.name().replaceAll("_", "+"));
	}
}
