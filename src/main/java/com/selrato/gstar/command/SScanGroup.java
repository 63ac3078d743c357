/*
 * Parses lines that assign each module position (unit and slot) to a scan group, then filters
 * channel ids by group. parseAsciiLine stores three integer tokens as unit, slot and group in
 * Setting's map. selectChannelsInScanGroup finds each channel's module position from the first two
 * digits of its id and keeps the channels whose position maps to the requested group. ModulePos
 * defines equals and hashCode over both fields so it can serve as a HashMap key.
 */
package com.selrato.gstar.command;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SScanGroup extends CommandProcessor {
    public Setting setting = new Setting();

    @Override
    protected void parseAsciiLine(List<String> tokens) throws Exception {
        // Java evaluates arguments left to right, so the tokens are read as unit, slot, then
        // group; a repeated position overwrites its earlier group.
        setting.moduleScangroupMap.put(new ModulePos(tokenInt(), tokenInt()), tokenInt());
    }

    public static class ModulePos implements Comparable<ModulePos>{
        public int unitNo;
        public int slotNo;
        public ModulePos(int unitNo, int slotNo) {
            this.unitNo = unitNo;
            this.slotNo = slotNo;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + slotNo;
            result = prime * result + unitNo;
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null) return false;
            if (getClass() != obj.getClass()) return false;
            ModulePos other = (ModulePos) obj;
            if (slotNo != other.slotNo) return false;
            if (unitNo != other.unitNo) return false;
            return true;
        }

        protected static ModulePos getFromChId(String chId) {
            // find() matches the first run of four digits anywhere in the id; its first digit is
            // the unit and its second is the slot, each 0 to 9. For example, "1203" gives unit 1,
            // slot 2.
            Matcher m = Pattern.compile("(\\d)(\\d)\\d\\d").matcher(chId);
            if (m.find()) {
                return new ModulePos(Integer.parseInt(m.group(1), 10), Integer.parseInt(m.group(2),10));
            } else {
                return null;
            }

        }

        @Override
        public int compareTo(ModulePos another) {
            // Sorts in descending order, by unit and then by slot: with this unit 1 and another
            // unit 2 the result is 1, so this sorts after another.
            return another.unitNo != unitNo ?
                        another.unitNo - unitNo :
                        another.slotNo - slotNo;
        }

        @Override
        public String toString() {
            return "ModulePos [unitNo=" + unitNo + ", slotNo=" + slotNo + "]";
        }

    }

    public static class Setting {
        public Map<ModulePos, Integer> moduleScangroupMap = new HashMap<ModulePos, Integer>();
    }

    /**
     * Select channels which is in specified scan group
     */
    public static List<String> selectChannelsInScanGroup(List<String> chIds, Setting setting, int measGrpNo) {
        List<String> selected = new ArrayList<String>();
        for (String chId: chIds) {
               ModulePos mp = ModulePos.getFromChId(chId);
               // When an id has no four-digit run, mp is null; HashMap.get then finds nothing and
               // equals(null) is false, so the id is excluded, as are positions with no group.
               if (Integer.valueOf(measGrpNo).equals(setting.moduleScangroupMap.get(mp))) {
                   selected.add(chId);
               }
        }
        return selected;
    }
}
