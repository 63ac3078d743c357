/*
 * Parses ASCII record-setting lines into a table of slot entries for two measurement groups, and
 * lists the channel names that are marked for recording. parseAsciiLine reads a group number, a
 * slot number, a channel-type token and, unless the type is Off, a channel number that ChType
 * turns into a name. The resulting RecordSettingEntry is stored in Setting under its group and
 * slot. Setting keeps one TreeMap per group, so getRecordChList returns names in ascending slot
 * order.
 */
package com.selrato.gstar.command;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

public class SRecEvent extends CommandProcessor {
    public Setting setting = new Setting();

    @Override
    protected void parseAsciiLine(List<String> tokens) throws Exception {
        setCurrentLine(tokens, 1);
        // The token reads depend on their order: group, slot, type, then channel number.
        int measureGrNo = tokenInt();
        int slotNo = tokenInt();
        // The type text must match Off, IO, Math or Com exactly, including case.
        ChType chType = ChType.getElement(token());
        String chName = "";
        // Off lines carry no channel number, so chName stays empty and the entry is stored as
        // inactive.
        if (chType != ChType.OFF) {
            chName =  chType.getChName(tokenInt());
        }
        RecordSettingEntry entry = new RecordSettingEntry(measureGrNo, slotNo, chName, chType.isActive());
        // A later line for the same group and slot replaces the earlier entry.
        setting.put(measureGrNo, slotNo, entry);
    }

    protected enum ChType {
        OFF("Off"),
        IO("IO"),
        MATH("Math"),
        COM("Com");
        String rawText;
        ChType(String rawText) {
            this.rawText = rawText;
        }

        /**
         * Pads to a minimum width, so larger numbers keep all their digits. For example, IO 5
         * gives "0005", MATH 12 gives "A012" and COM 3 gives "C003". OFF gives an empty string.
         */
        public String getChName(int chNo) {
            String s = "";
            switch(this) {
            case IO:
                s = String.format(Locale.US, "%04d", chNo);
                break;
            case MATH:
                s = String.format(Locale.US, "A%03d", chNo);
                break;
            case COM:
                s = String.format(Locale.US, "C%03d", chNo);
                break;
            }
            return s;
        }

        public boolean isActive() {
            // True for every type except OFF.
            return EnumSet.of(IO, MATH, COM).contains(this);
        }

        /**
         * Searches the constants one by one and returns null when no raw text matches.
         */
        public static ChType getElement(String rawText) {
            for (ChType type: ChType.values()) {
                if (type.rawText.equals(rawText)) {
                    return type;
                }
            }
            return null;
        }

    }

    public static class RecordSettingEntry {
        public int measureGroupNo;
        public int slotNo;
        public String chName;
        public boolean active;
        public RecordSettingEntry(int measureGroupNo, int slotNo, String chName, boolean active) {
            this.measureGroupNo = measureGroupNo;
            this.slotNo = slotNo;
            this.chName = chName;
            this.active = active;
        }
        public boolean isActive() {
            return active;
        }
    }

    public static class Setting {
        //note: group No is starting from 1, list index is started from 0.
        protected List<TreeMap<Integer, RecordSettingEntry>> maps = new ArrayList<>(2);
        public Setting() {
            for (int i = 0; i < 2; i++) {
                maps.add(new TreeMap<Integer, RecordSettingEntry>());
            }
        }

        /**
         * Get List of channel names which have been set to record.
         * @param measGroupNo
         * @return channel names. if no active channels, returns empty list.
         */
        public List<String> getRecordChList(int measGroupNo) {
            // A group other than 1 or 2 returns null, while a valid group with no active entries
            // returns an empty list.
            List<String> chList = null;
            if (measGroupNo == 1 || measGroupNo == 2) {
                int index = measGroupNo - 1;
                TreeMap<Integer, RecordSettingEntry> mmap = maps.get(index);
                chList = new ArrayList<>();
                // The key set is ascending, so names come out in slot order and inactive slots are
                // skipped.
                for (int slotNo: mmap.navigableKeySet()) {
                    RecordSettingEntry entry = mmap.get(slotNo);
                    if (entry.isActive()) {
                        chList.add(entry.chName);
                    }
                }
            }
            return chList;
        }

        public List<String> getRecordChList() {
            // Defaults to measurement group 1.
            return getRecordChList(1);
        }

        public void put(int measGroupNo, int slotNo, RecordSettingEntry entry) {
            // The group must be 1 or 2, because only two maps exist; any other value makes
            // maps.get throw IndexOutOfBoundsException.
            int index = measGroupNo - 1;
            TreeMap<Integer, RecordSettingEntry> mmap = maps.get(index);
            mmap.put(slotNo, entry);
        }
    }

}
