/*
 * Reads one module description per line and builds channel ids from the input and output counts.
 */
package com.selrato.gstar.command;

import java.util.ArrayList;
import java.util.List;

public class MDS extends CommandProcessor {
	
	enum UnitType{
		MAIN, SUB
	}
	
	public static class ModulePropery{
		UnitType unitType;
		int unitNo;
		int slotNo;
		String typeName;
		String serial;
		String firmVer;
		String option;
		int tokuchSNo;
		int maxInputChNum;
		int maxOutputChNum;
		String statusStr;
	}
	
	public List<ModulePropery> modulePropertyList = new ArrayList<ModulePropery>();
	
	/**
	 * Inputs are numbered from 1 and outputs follow them; unit 0, slot 1 with 2 inputs and 1
	 * output gives 0101, 0102 and 0103.
	 */
	public static List<String> getIOChListFromModuleProperty(List<ModulePropery> mps){
		
		List<String> chIds = new ArrayList<String>();

		for(ModulePropery mp: mps){

			for(int i = 0; i<mp.maxInputChNum; i++){
				chIds.add(String.format("%d%d%02d", mp.unitNo, mp.slotNo, i+1));
			}
			for(int i = 0; i<mp.maxOutputChNum; i++){
				chIds.add(String.format("%d%d%02d",mp.unitNo, mp.slotNo, mp.maxInputChNum+i+1));
			}
		}
		return chIds;
	}

	@Override
	protected int getInitialTokenIndex() {
		return 0;
	}

	@Override
	protected void parseAsciiLine(List<String> tokens) throws Exception {
		// The first token must be MAIN or SUB after upper-casing; any failure drops the whole
		// line, so no partly filled module is added.
		try {
		ModulePropery mp = new ModulePropery();
		mp.unitType = UnitType.valueOf(tokenUpper());
		mp.unitNo = tokenInt();
		mp.slotNo = tokenInt();
		mp.typeName = token();
		mp.serial = token();	
		mp.firmVer = token();
		mp.option = token();
		mp.tokuchSNo = tokenInt();
		mp.maxInputChNum = tokenInt();
		mp.maxOutputChNum = tokenInt();	
		mp.statusStr= token();

		modulePropertyList.add(mp);
		} catch ( Exception e){
		}
	}
}
