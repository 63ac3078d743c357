/*
 * Parses CSV rows of strip-line settings (group, line, on/off flag, position, RGB colour and
 * thickness) into Setting objects appended in row order. The three colour components are packed
 * into an Android colour int, and the thickness text is mapped onto the Thickness enum.
 * getSettings returns the list itself.
 */
package com.selrato.gstar.command;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public class STripLine extends CommandProcessor {
	List<Setting> settings = new ArrayList<Setting>();

    public List<Setting> getSettings() {
		return settings;
	}

	/* (non-Javadoc)
     * @see com.selrato.gstar.command.CommandProcessor#parseBodyAscii()
     */
    @Override
    protected void parseBodyAscii() throws Exception {
    	List<ArrayList<String>> matrix = getCsvMatrix();
    	for (List<String> list: matrix) {
    		setCurrentLine(list, 1);

    		int groupNo = tokenInt();
    		int lineNo = tokenInt();
    		boolean use = tokenOnOff();
    		int position = tokenInt();
    		// The three integers are red, green and blue in that order; Color.rgb sets alpha to
    		// 255, so 255,0,0 becomes 0xFFFF0000.
    		int color = Color.rgb(tokenInt(), tokenInt(), tokenInt());
    		// The text is upper-cased first, so "Thin" matches THIN; any other word makes valueOf
    		// throw IllegalArgumentException.
    		Setting.Thickness thickness = Setting.Thickness.valueOf(tokenUpper());
    		settings.add(new Setting(groupNo, lineNo, use, position, color, thickness));
    	}
    }

    public static class Setting {
    	public int groupNo;
    	public int lineNo;
    	public boolean use;
    	public int position;
    	public int color;
    	public Thickness thickness;
    	public Setting(int groupNo, int lineNo, boolean use, int position,
				int color, Thickness thickness) {
			this.groupNo = groupNo;
			this.lineNo = lineNo;
			this.use = use;
			this.position = position;
			this.color = color;
			this.thickness = thickness;
		}

		public enum Thickness {THIN, NORMAL, THICK}
    }

}
