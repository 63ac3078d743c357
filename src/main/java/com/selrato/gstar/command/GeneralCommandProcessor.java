/*
 * Collects reply lines as plain text until the "EN" line, which is not stored, or the end of the
 * stream.
 */
package com.selrato.gstar.command;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GeneralCommandProcessor extends CommandProcessor {
	
	public List<String> lines = new ArrayList<String>();
	
	@Override
	protected void parseBodyAscii() throws Exception{
		try {
			while(true){
				String line = reader.readLine();
				if(line==null || line.equals("EN")){
					break;
				}
				lines.add(line);
			}
		} catch(IOException e){
			// ignore
		}
	}

}
