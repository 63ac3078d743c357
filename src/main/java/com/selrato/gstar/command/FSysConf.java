/*
 * Builds a map of hardware modules from a system configuration listing. Parsing walks the lines in
 * order: a Unit:NN line sets the current unit, and each NN: slot line after it is split into
 * fixed-width 16-character fields. Its second and third fields are looked up as model strings and
 * stored under (unit, slot) in the connected and recognized maps. ModuleComposition then resolves
 * a channel name to the recognized module type at its unit and slot.
 */
package com.selrato.gstar.command;

import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FSysConf extends CommandProcessor
{
	public static enum ModuleType {
		MODTYPE_EMPTY("----------------"),
		MODTYPE_AI10("GX90XA-10-U2"),
		MODTYPE_EMR10("GX90XA-10-T1"),
		MODTYPE_MA10("GX90XA-10-C1"),
		MODTYPE_L10("GX90XA-10-L1"),
		MODTYPE_DI16("GX90XD-16-11"),
		MODTYPE_DIO0806("GX90WD-0806-01"),
		MODTYPE_DO06("GX90YD-06-11"),
		MODTYPE_HIGHSPEED_AI("GX90XA-04-H0"),
		MODTYPE_4WIRE_RTD("GX90XA-06-R1"),
		MODTYPE_PID("GX90UT-02-11"),
		MODTYPE_AO("GX90YA-04-C1");
		
		private String typeNameStr;
		
		ModuleType(String typeNameStr) {
			this.typeNameStr = typeNameStr;
		}
		
		public String getTypeNameStr() {
			return typeNameStr;
		}
		
		/**
		 * Searches the model strings one by one and returns null for a name not listed, which lets
		 * the parser skip that field.
		 */
		public static ModuleType getElemFromStr(String name) {
			for (ModuleType t : values()) {
				if (t.getTypeNameStr().equals(name)) {
					return t;
				}
			}
			
			return null;
		}
	}
	
	public static class ModuleComposition {
		public TreeMap<SScanGroup.ModulePos, ModuleType> recognizedModuleComposition = new TreeMap<>();
		public TreeMap<SScanGroup.ModulePos, ModuleType> connectedModuleComposition = new TreeMap<>();

		/**
		 * The channel name must be exactly four digits: a unit digit, a slot digit, then two
		 * channel digits. For example, "0102" looks up unit 0, slot 1. Any other form, or a
		 * position with no recognized module, gives null.
		 */
		public ModuleType getModuleTypeFromChName(String chName) {
			Pattern chNamePattern = Pattern.compile("(\\d)(\\d)(\\d{2})");
			Matcher matcher = chNamePattern.matcher(chName);
			ModuleType moduleType = null;
			if (matcher.matches()) {
				SScanGroup.ModulePos modulePos = new SScanGroup.ModulePos(Integer.parseInt(matcher.group(1), 10), Integer.parseInt(matcher.group(2), 10));
				moduleType = recognizedModuleComposition.get(modulePos);
			}
			return moduleType;
		}
	}
	
	ModuleComposition moduleComposition = new ModuleComposition();

	public ModuleComposition getModuleComposition() {
		return moduleComposition;
	}

	@Override
	protected void parseBodyAscii() throws Exception {
		// Module lines before the first Unit: line are filed under unit 0.
		int unitNo = 0;
		Pattern unitNoPattern = Pattern.compile("^Unit:(\\d\\d)");
		// The slot number is followed by three 16-character fields, each after a single separator,
		// and the first field is not used. Because matches() is used, the line must end right
		// after the third field.
		Pattern moduleLinePattern = Pattern.compile("^(\\d\\d):(.{16}) (.{16}) (.{16})");
		
		for (String line : getLineList()) {
			// A line that is exactly U and two digits is skipped.
			if (Pattern.matches("^U\\d\\d", line)) {
				continue;
			}
			
			Matcher unitNoMatcher = unitNoPattern.matcher(line);
			if (unitNoMatcher.matches()) {
				unitNo = Integer.parseInt(unitNoMatcher.group(1), 10);
				continue;
			}
			
			Matcher moduleLineMatcher = moduleLinePattern.matcher(line);
			if (moduleLineMatcher.matches()) {
				int slotNo = Integer.parseInt(moduleLineMatcher.group(1), 10);
				SScanGroup.ModulePos pos = new SScanGroup.ModulePos(unitNo, slotNo);
				// Group 2 goes to the connected map and group 3 to the recognized map. Trimmed
				// text that matches no model string is not stored, while a field of dashes stores
				// MODTYPE_EMPTY.
				int[] indices = {2, 3};
				boolean[] recognized = {false, true};
				for (int i = 0; i < indices.length; i++) {
					ModuleType module = ModuleType.getElemFromStr(moduleLineMatcher.group(indices[i]).trim()); 
					if (module != null) {
						(recognized[i] ? moduleComposition.recognizedModuleComposition : moduleComposition.connectedModuleComposition).put(pos, module);
					}
				}
			}
		}
	}
}
