/*
 * Parses CSV rows into Setting objects, each holding a channel id and its lower and upper labels
 * with quotes stripped, appended in row order. getValueSettings returns the list itself, not a
 * copy.
 */
package com.selrato.gstar.command;

import java.util.ArrayList;
import java.util.List;

public class SValue extends CommandProcessor {
	List<Setting> settings = new ArrayList<SValue.Setting>();

    public List<Setting> getValueSettings() {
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
    		Setting setting = new Setting();
    		// The setting is added before its fields are read, so if a token read throws, a partly
    		// filled entry remains.
    		settings.add(setting);

    		setting.chId = token();
    		setting.lowerLabel = tokenStripQuote();
    		setting.upperLabel = tokenStripQuote();
    	}

    }

    public static class Setting {
    	public String chId;
    	/**
    	 * The labels stay empty only until parsing assigns them.
    	 */
    	public String lowerLabel = "";
    	public String upperLabel = "";
    }
}
