/*
 * Turns each CSV row of the body into a ColorSetting that holds a channel id and a packed colour,
 * appending them in row order to colorSettings.
 */
package com.selrato.gstar.command;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public class SColor extends CommandProcessor {

	protected List<ColorSetting> colorSettings = new ArrayList<>();
	
	public List<ColorSetting> getColorSettings() {
		return colorSettings;
	}
	
	@Override
	protected void parseBodyAscii() throws Exception {
		List<ArrayList<String>> csvMatrix = getCsvMatrix();
		for (List<String> csvLine: csvMatrix) {
			setCurrentLine(csvLine, 1);
			ColorSetting colorSetting = new ColorSetting();
			colorSettings.add(colorSetting);
			colorSetting.chId = token();
			// Java evaluates arguments left to right, so the three tokenInt() calls read red,
			// green and blue in order. Color.rgb packs them with full alpha, so 255,0,0 gives
			// 0xFFFF0000.
			colorSetting.color = Color.rgb(tokenInt(), tokenInt(), tokenInt());
		}
	}
	
	public static class ColorSetting {
		public String chId;
		public int color;
	}
}
