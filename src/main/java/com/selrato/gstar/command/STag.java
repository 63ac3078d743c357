/*
 * Parses a CSV body into one TagSetting per row, holding the channel id, the tag text and the tag
 * number, with quotes stripped from the last two. Rows are appended in file order, and
 * getTagSettings returns the list itself, not a copy.
 */
package com.selrato.gstar.command;

import java.util.ArrayList;
import java.util.List;

public class STag extends CommandProcessor {
	List<TagSetting> tagSettings = new ArrayList<STag.TagSetting>();

    public List<TagSetting> getTagSettings() {
		return tagSettings;
	}

	/* (non-Javadoc)
     * @see com.selrato.gstar.command.CommandProcessor#parseBodyAscii()
     */
    @Override
    protected void parseBodyAscii() throws Exception {
    	List<ArrayList<String>> matrix = getCsvMatrix();
    	for (List<String> list: matrix) {
    		setCurrentLine(list, 1);
    		TagSetting setting = new TagSetting();
    		// The setting is added before its fields are read, so if a token read throws, a partly
    		// filled entry stays in the list.
    		tagSettings.add(setting);

    		setting.chId = token();
    		setting.tag = tokenStripQuote();
    		setting.tagNo = tokenStripQuote();
    	}

    }

    public static class TagSetting {
    	public String chId;
    	public String tag;
    	public String tagNo;
    }
}
