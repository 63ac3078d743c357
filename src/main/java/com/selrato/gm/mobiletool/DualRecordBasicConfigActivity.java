/*
 * Reads the event-recording settings of two measurement groups from a connected unit, shows them
 * as list preferences, keeps dependent lists consistent while the user edits, and turns the
 * choices back into one SEventData command per group. createSettingReceiveRequest runs the query
 * commands and fills a SettingResponse. onResponse routes that response to onSettingResponse,
 * which stores it in settingsOnUnit and fills the lists. Callbacks registered in
 * doSetupPrefChangeCallbacks rebuild the interval, length and trigger preferences from
 * settingsOnUnit, so it must be set before they fire. getSendCommands reads the final preference
 * values to build the outgoing commands.
 */
package com.selrato.gm.mobiletool;

import android.preference.Preference;

import com.selrato.gm.mobiletool.RecordBasicConfigActivity.EventDataLength;
import com.selrato.gm.mobiletool.RecordBasicConfigActivity.EventRecActionMode;
import com.selrato.gm.mobiletool.RecordBasicConfigActivity.EventRecInterval;
import com.selrato.gstar.app.Request;
import com.selrato.gstar.app.Response;
import com.selrato.gstar.command.COD;
import com.selrato.gstar.command.COD.DeviceType;
import com.selrato.gstar.command.CommandProcessor.OnOff;
import com.selrato.gstar.command.SEventData;
import com.selrato.gstar.command.SEventData.PreTrigger;
import com.selrato.gstar.command.SMemory;
import com.selrato.gstar.command.SRecEvent;
import com.selrato.gstar.command.SScan;

import java.util.ArrayList;
import java.util.List;

public class DualRecordBasicConfigActivity extends AbstractConfigActivity {

    @Override
    public void onResponse(Response resp) {
        // Only the response built by createSettingReceiveRequest is handled here; any other
        // response type goes to the base class.
        if (resp instanceof SettingResponse) {
            onSettingResponse((SettingResponse) resp);
        } else {
            super.onResponse(resp);
        }
    }

    protected void onSettingResponse(SettingResponse resp) {

        // settingsOnUnit must be stored first, because every setup call below reads the per-group
        // settings from it.
        setupUnitSettings(resp);

        setupRecTypeList();

        // Index 0 and 1 are the two groups that ConcernedSettings always creates; PH.get maps each
        // index to its own preference key.
        for (int i = 0; i < 2; i++) {
            int measGrpIndex = i;

            MeasGrpSettngs mgs = settingsOnUnit.measGroupSettings.get(measGrpIndex);
            setupEventRecModeList(measGrpIndex);
            setupPreTriggerList(measGrpIndex);
            setupTriggerSourceOpe(measGrpIndex);
            // The interval list is not filled in this loop; adjustEventDataRecInterval fills it
            // when the record-type callback runs.
            setEventDataLengthInitialValue(i, mgs.eventDataRecSetting.dataLength);
        }

        setRecTypeInitialValue();

        // The page is marked running only after every list has its entries and initial value.
        hideLoading();
        setPageState(PageStatus.Running);

    }

    protected void setupUnitSettings(SettingResponse resp) {
        settingsOnUnit = resp.settingsOnUnit;
    }

    /**
     * Maps a record-type preference value to the SMemory mode it stands for; the single DUAL
     * constant pairs E1_E2 with the event-mode label.
     */
    enum RecType {
        DUAL(SMemory.RecMode.E1_E2, R.string.record_mode_event)
        ;

        int strId;
        public SMemory.RecMode commandType;

        RecType(SMemory.RecMode commandType, int strId) {
            this.strId = strId;
            this.commandType = commandType;
        }

        /**
         * Matches on the SMemory mode's constant name, so "E1_E2" gives DUAL; any other string
         * gives null.
         */
        public static RecType getFromCommandType(String type) {
            for (RecType recType : values()) {
                if (recType.commandType.name().equals(type)) {
                    return recType;
                }
            }
            return null;
        }
    }

    private void setRecTypeInitialValue() {
        ListPrefWrapper modeLp = getListPrefWrapper(PrefKeys.REC_DATA_TYPE);
        // DUAL is the only record type, so the preference is set to it whatever mode the unit
        // reported.
        modeLp.setValue(RecType.DUAL.name());
    }

    private void setEventDataLengthInitialValue(int measIndex, SEventData.DataLength dataLength) {
        // Converts the unit's raw data length into the shared EventDataLength preference constant
        // for this device type.
        EventDataLength length = EventDataLength.getFromCommandType(dataLength,
                settingsOnUnit.cod.type);
        ListPrefWrapper lp = getListPrefWrapper(PH.LENGTH.get(measIndex));
        lp.setValue(length.name());
    }

    protected AbstractConfigActivity.PrefChangeCbk createRecTypeChangeCallback() {
        return new AbstractConfigActivity.PrefChangeCbk() {
            public void exec(Preference pref, Object newValue) throws Exception {

                // Both groups rebuild their interval lists, because the record type is shared by
                // the two groups.
                adjustEventDataRecInterval(0);
                adjustEventDataRecInterval(1);
            }
        };
    }

    protected AbstractConfigActivity.PrefChangeCbk createEventDataIntervalChangeCallback(final int measIndex) {
        return new AbstractConfigActivity.PrefChangeCbk() {
            public void exec(Preference pref, Object newValue) throws Exception {

                // A new interval changes which data lengths fit, so the length list for the same
                // group is rebuilt.
                adjustEventDataLength(measIndex, (String) newValue);
            }
        };
    }

    private AbstractConfigActivity.PrefChangeCbk createEventDataRecModeChangeCallback(final int measIndex) {
        return new AbstractConfigActivity.PrefChangeCbk() {
            public void exec(Preference pref, Object newValue) throws Exception {

                // newValue is the name of an EventRecActionMode constant, taken from the list
                // built in setupEventRecModeList.
                adjustEventDataTrigAreaVisibility(measIndex, (String) newValue);
            }
        };
    }

    /**
     * Rebuilds one group's interval list from the unit's scan interval and recorded-channel count,
     * then selects the interval the unit reports.
     */
    private void adjustEventDataRecInterval(int measIndex) {
        PrefKeys pkey = PH.INTERVAL.get(measIndex);
        MeasGrpSettngs mgs = settingsOnUnit.measGroupSettings.get(measIndex);
        // Set Rec Interval
        List<String> entryValues = new ArrayList<String>();
        List<String> entries = new ArrayList<String>();
        // Example: scan interval 100 ms with 3 channels on TYPE1_100CH drops 1 ms and 2 ms (limit
        // 0), drops 5 ms to 50 ms (not a multiple of 100), and keeps 100 ms, 200 ms and every
        // longer interval.
        List<DualEventRecInterval> intervalList
                = DualEventRecInterval.getAvailableIntervals(settingsOnUnit.cod.type, mgs.scanIntervalMillis,
                mgs.recordChList.size());

        for (DualEventRecInterval i : intervalList) {
            entryValues.add(i.name());
            entries.add(getString(i.strId));
        }
        ListPrefWrapper lp = getListPrefWrapper(pkey);
        lp.setEntriesAndValues(entries, entryValues);
        // Used when no constant has the unit's interval in milliseconds.
        DualEventRecInterval interval = DualEventRecInterval.REC_EVT_INTVL_1S;
        // The search covers every constant, not only the filtered list, and the unit's interval
        // millis decide which constant is selected.
        for (DualEventRecInterval i : DualEventRecInterval.values()) {
            if (i.intervalMillis == mgs.eventDataRecSetting.recInterval.intervalMillis) {
                interval = i;
            }
        }
        lp.setValue(interval.name());
    }

    private void adjustEventDataTrigAreaVisibility(int measIndex, String newValue) {
        // valueOf throws IllegalArgumentException for a string that is not a constant name.
        EventRecActionMode actionMode = EventRecActionMode.valueOf(newValue);

        KeyName kp = CategoryPrefKeys.EVT_DATA.getKeyName(measIndex);
        KeyName k1 = CategoryPrefKeys.EVT_PRETRIG.getKeyName(measIndex);
        KeyName k2 = CategoryPrefKeys.EVT_TRIG_SRC_OPE.getKeyName(measIndex);

        // FREE recording has no trigger, so the pre-trigger and trigger-source preferences are
        // taken out of the group's event-data category; both trigger modes put them back.
        switch (actionMode) {
            case FREE:
                removePref(k1, kp);
                removePref(k2, kp);
                break;
            case REPEAT_TRIGGER:
            case SINGLE_TRIGGER:
                addPref(k1, kp);
                addPref(k2, kp);
                break;
            default:
                break;
        }
    }

    /**
     * The stored interval name is parsed as RecordBasicConfigActivity.EventRecInterval, so every
     * DualEventRecInterval name offered in the list must also be a constant name there.
     */
    private void adjustEventDataLength(int measIndex, String newValue) {
        PrefKeys pkey = PH.LENGTH.get(measIndex);
        EventRecInterval recInterval = EventRecInterval.valueOf(newValue);

        List<String> entryValues = new ArrayList<String>();
        List<String> entries = new ArrayList<String>();
        List<EventDataLength> dataLenList = EventDataLength.getAvailableLengthList(
                settingsOnUnit.measGroupSettings.get(measIndex).recordChList.size(),
                recInterval, settingsOnUnit.cod.type);

        for (EventDataLength i : dataLenList) {
            entryValues.add(i.name());
            entries.add(getString(i.strId));
        }
        ListPrefWrapper lp = getListPrefWrapper(pkey);
        lp.setEntriesAndValues(entries, entryValues);
        // Keeps the user's current length when it is still allowed for the new interval; otherwise
        // the first allowed length is selected.
        EventDataLength length = EventDataLength.valueOf(lp.getValue());
        if (length == null || !dataLenList.contains(length)) {
            // An empty length list makes get(0) throw IndexOutOfBoundsException.
            length = dataLenList.get(0);
        }
        lp.setValue(length.name());
    }

    protected void setupRecTypeList() {

        List<String> modeEntryList = new ArrayList<String>();
        List<String> modeEntryValueList = new ArrayList<String>();
        // Labels come from string resources and values are constant names, so getValue later
        // returns a name that valueOf can parse.
        for (RecType mode : RecType.values()) {
            modeEntryList.add(getString(mode.strId));
            modeEntryValueList.add(mode.name());
        }
        ListPrefWrapper lp = getListPrefWrapper(PrefKeys.REC_DATA_TYPE);
        lp.setEntriesAndValues(modeEntryList, modeEntryValueList);
    }

    protected void setupPreTriggerList(int measIndex) {

        List<String> entryList = new ArrayList<String>();
        List<String> entryValueList = new ArrayList<String>();
        for (PreTrigger t : PreTrigger.values()) {
            // The label is the pre-trigger's command string followed by a percent sign; the stored
            // value is the constant name.
            entryList.add(t.commandStr + " %");
            entryValueList.add(t.name());
        }
        ListPrefWrapper lp = getListPrefWrapper(PH.PRETRIG.get(measIndex));
        lp.setEntriesAndValues(entryList, entryValueList);
        // Selects the pre-trigger the unit reported for this group.
        lp.setValue(settingsOnUnit.measGroupSettings.get(measIndex).eventDataRecSetting.preTrigger.name());
    }

    protected void setupTriggerSourceOpe(int measIndex) {

        List<String> entryValueList = new ArrayList<String>();
        List<String> entryList = new ArrayList<String>();
        for (OnOff o : OnOff.values()) {
            // The label is the OnOff command string; getSendCommands parses the stored constant
            // name back with OnOff.valueOf.
            entryList.add(o.commandStr);
            entryValueList.add(o.name());
        }
        ListPrefWrapper lp = getListPrefWrapper(PH.TRIG_SRC_OPE.get(measIndex));
        lp.setEntriesAndValues(entryList, entryValueList);
        lp.setValue(settingsOnUnit.measGroupSettings.get(measIndex).eventDataRecSetting.triggerSourceKey.name());
    }

    protected void setupEventRecModeList(int measIndex) {

        List<String> modeEntryList = new ArrayList<String>();
        List<String> modeEntryValueList = new ArrayList<String>();
        // Only the modes returned for these two false flags are offered; the unit's current mode
        // is then selected by name.
        for (EventRecActionMode mode : EventRecActionMode.getAvailableModes(false, false)) {
            modeEntryList.add(getString(mode.strId));
            modeEntryValueList.add(mode.name());
        }
        ListPrefWrapper lp = getListPrefWrapper(PH.REC_MODE.get(measIndex));
        lp.setEntriesAndValues(modeEntryList, modeEntryValueList);

        lp.setValue(settingsOnUnit.measGroupSettings.get(measIndex).eventDataRecSetting.actionMode.name());
    }

    @Override
    protected void doSetupPrefChangeCallbacks() {

        // List-preference callbacks are bound for every key before the per-key callbacks below are
        // added.
        for (PrefKeys key : PrefKeys.values()) {
            bindListPrefCallbacks(key);
        }

        // Record type has two callbacks: one applies the change and one rebuilds both groups'
        // interval lists.
        registerPrefChangeCbk(PrefKeys.REC_DATA_TYPE, createApplyCallback());
        registerPrefChangeCbk(PrefKeys.REC_DATA_TYPE, createRecTypeChangeCallback());

        // Each group gets an apply callback on all five of its keys, plus a dependent-list
        // callback on its interval and record-mode keys.
        for (int i = 0; i < 2; i++) {
            final int measIndex = i;

            registerPrefChangeCbk(PH.INTERVAL.get(measIndex), createApplyCallback());
            registerPrefChangeCbk(PH.INTERVAL.get(measIndex), createEventDataIntervalChangeCallback(measIndex));

            registerPrefChangeCbk(PH.REC_MODE.get(measIndex), createApplyCallback());
            registerPrefChangeCbk(PH.REC_MODE.get(measIndex), createEventDataRecModeChangeCallback(measIndex));

            registerPrefChangeCbk(PH.LENGTH.get(measIndex), createApplyCallback());
            registerPrefChangeCbk(PH.PRETRIG.get(measIndex), createApplyCallback());
            registerPrefChangeCbk(PH.TRIG_SRC_OPE.get(measIndex), createApplyCallback());
        }
        // Summary sync is registered last, after the apply and dependent-list callbacks of every
        // key.
        for (PrefKeys key : PrefKeys.values()) {
            registerPrefChangeCbk(key, createSummarySyncCallback());
        }
    }

    /**
     * Columns are the label string, the interval in milliseconds, the channel limit on
     * TYPE1_100CH, and the channel limit on any other device type.
     */
    enum DualEventRecInterval {
        REC_EVT_INTVL_1MS(R.string.record_evt_intvl_1ms, 1, -1, 5),
        REC_EVT_INTVL_2MS(R.string.record_evt_intvl_2ms, 2, -1, 10),
        REC_EVT_INTVL_5MS(R.string.record_evt_intvl_5ms, 5, 5, 25),
        REC_EVT_INTVL_10MS(R.string.record_evt_intvl_10ms, 10, 10, 40),
        REC_EVT_INTVL_20MS(R.string.record_evt_intvl_20ms, 20, 20, 50),
        REC_EVT_INTVL_50MS(R.string.record_evt_intvl_50ms, 50, 50, 50),
        REC_EVT_INTVL_100MS(R.string.record_evt_intvl_100ms, 100, 100, 100),
        REC_EVT_INTVL_200MS(R.string.record_evt_intvl_200ms, 200, 100, 200),
        REC_EVT_INTVL_500MS(R.string.record_evt_intvl_500ms, 500, 0, 0),
        REC_EVT_INTVL_1S(R.string.record_evt_intvl_1s, 1000, 0, 0),
        REC_EVT_INTVL_2S(R.string.record_evt_intvl_2s, 2000, 0, 0),
        REC_EVT_INTVL_5S(R.string.record_evt_intvl_5s, 5000, 0, 0),
        REC_EVT_INTVL_10S(R.string.record_evt_intvl_10s, 10000, 0, 0),
        REC_EVT_INTVL_15S(R.string.record_evt_intvl_15s, 15000, 0, 0),
        REC_EVT_INTVL_20S(R.string.record_evt_intvl_20s, 20000, 0, 0),
        REC_EVT_INTVL_30S(R.string.record_evt_intvl_30s, 30000, 0, 0),
        REC_EVT_INTVL_1MIN(R.string.record_evt_intvl_1min, 60000, 0, 0),
        REC_EVT_INTVL_2MIN(R.string.record_evt_intvl_2min, 120000, 0, 0),
        REC_EVT_INTVL_5MIN(R.string.record_evt_intvl_5min, 300000, 0, 0),
        REC_EVT_INTVL_10MIN(R.string.record_evt_intvl_10min, 600000, 0, 0),
        REC_EVT_INTVL_15MIN(R.string.record_evt_intvl_15min, 900000, 0, 0),
        REC_EVT_INTVL_20MIN(R.string.record_evt_intvl_20min, 1200000, 0, 0),
        REC_EVT_INTVL_30MIN(R.string.record_evt_intvl_30min, 1800000, 0, 0),
        ;

        /**
         * String resource shown as the list entry label.
         */
        int strId;
        /**
         * milli seconds
         */
        int intervalMillis;
        /**
         * Raw channel limit for TYPE1_100CH, in the 0 or -1 encoding that getMaxRecCh converts.
         */
        int maxRecChNumOnGm10_1;
        /**
         * Raw channel limit used for every device type other than TYPE1_100CH.
         */
        int maxRecChNumOnGm10_2;

        /**
         * Keeps the constants in declaration order, so the list runs from the shortest interval to
         * the longest.
         */
        public static List<DualEventRecInterval> getAvailableIntervals(DeviceType devType,
                                                                       int measureInterval, int numRecCh) {
            List<DualEventRecInterval> list = new ArrayList<DualEventRecInterval>();

            for (DualEventRecInterval i : values()) {
                if (i.isAvailable(devType, measureInterval, numRecCh)) {
                    list.add(i);
                }
            }
            return list;
        }

        /**
         * An interval is offered only when the channel count fits its limit and it is an exact
         * multiple of the scan interval; a scan interval of 0 makes % throw ArithmeticException.
         */
        protected boolean isAvailable(DeviceType devType,
                                      int measureInterval, int numRecCh) {
            return numRecCh <= getMaxRecCh(devType)
                    && intervalMillis % measureInterval == 0;
        }

        // 0 means no limit, -1 means not available
        protected int getMaxRecCh(DeviceType devType) {
            // Example: 1 ms on TYPE1_100CH stores -1, giving 0, so no channel count of one or more
            // fits; 1 s stores 0, giving 1000000, so any normal count fits.
            int num = doGetMaxRecCh(devType);
            if (num == 0) {
                num = 1000000;
            } else if (num == -1) {
                num = 0;
            }
            return num;
        }

        protected int doGetMaxRecCh(DeviceType devType) {
            // Any device type other than TYPE1_100CH, including null, uses the second column.
            return devType == DeviceType.TYPE1_100CH ? maxRecChNumOnGm10_1
                    : maxRecChNumOnGm10_2;
        }


        DualEventRecInterval(int strId, int intervalMillis, int maxRecChNumOnGm10_1,
                             int maxRecChNumOnGm10_2) {
            this.strId = strId;
            this.intervalMillis = intervalMillis;
            this.maxRecChNumOnGm10_1 = maxRecChNumOnGm10_1;
            this.maxRecChNumOnGm10_2 = maxRecChNumOnGm10_2;
        }

    }

    /**
     * Filters every EventDataLength constant by channel count, interval and device type, keeping
     * declaration order.
     */
    public static List<EventDataLength> getAvailableLengthList(int numRecCh,
                                                               EventRecInterval interval, DeviceType devType) {
        List<EventDataLength> list = new ArrayList<EventDataLength>();
        for (EventDataLength e : EventDataLength.values()) {
            if (e.isAvailable(numRecCh, interval, devType)) {
                list.add(e);
            }
        }
        return list;
    }

    @Override
    protected Request createSettingReceiveRequest() {
        // One response object is shared by the runnable, which fills it, and getResponse, which
        // returns it, so it should be read only after the runnable has finished.
        final SettingResponse resp = new SettingResponse();

        return new Request() {
            public RunnableEx getRunnable() {

                return new RunnableEx() {
                    public void run() throws Exception {
                        COD cod = new COD();
                        // Each processor is configured through setupCommandProcessor before its
                        // query is sent.
                        setupCommandProcessor(cod);
                        cod.process("_COD");
                        resp.settingsOnUnit.cod = cod.setting;

                        SMemory smemory = new SMemory();
                        setupCommandProcessor(smemory);
                        smemory.process("SMemory?");
                        // The record mode is stored as its constant name, the same form
                        // RecType.getFromCommandType matches against.
                        resp.settingsOnUnit.recMode = smemory.getRecMode().name();

                        SScan sscan = new SScan();
                        setupCommandProcessor(sscan);
                        // The scan, recording-channel and event-data replies are kept in local
                        // processors and copied per group in the loop below.
                        sscan.process("SScan?");

                        SRecEvent sre = new SRecEvent();
                        setupCommandProcessor(sre);
                        sre.process("SRecEvent?");

                        SEventData sed = new SEventData();
                        setupCommandProcessor(sed);
                        sed.process("SEventData?");
                        // The device numbers groups from 1, while the settings list is indexed
                        // from 0, so group i reads measurement group i + 1.
                        for (int i = 0; i < 2; i++){
                            int measGrNo = i + 1;
                            resp.settingsOnUnit.measGroupSettings.get(i).scanIntervalMillis = sscan.getScanInfo(measGrNo).intervalMillis;
                            // Event-data settings are taken by list position, unlike the scan and
                            // channel data, which are looked up by group number.
                            resp.settingsOnUnit.measGroupSettings.get(i).eventDataRecSetting = sed.settings.get(i );
                            resp.settingsOnUnit.measGroupSettings.get(i).recordChList = sre.setting.getRecordChList(measGrNo);
                        }
                    }
                };


            }

            public Response getResponse() {
                return resp;
            }
        };
    }

    /**
     * Names of the preference categories whose children are added or removed per group; each
     * constant holds one name for each group.
     */
    protected enum CategoryPrefKeys implements KeyName {
        EVT_DATA("category_event_data1", "category_event_data2"),
        EVT_PRETRIG("event_data_pretrigger1", "event_data_pretrigger2"),
        EVT_TRIG_SRC_OPE("event_data_trigger_ope1", "event_data_trigger_ope2");

        String keyName;
        String k1, k2;

        /**
         * Every constant uses this constructor, so keyName stays null and getName returns null;
         * usable names come only from getKeyName.
         */
        CategoryPrefKeys(String k1, String k2) {
            this.k1 = k1;
            this.k2 = k2;
        }

        CategoryPrefKeys(String keyName) {
            this.keyName = keyName;
        }

        @Override
        public String getName() {
            return keyName;
        }

        /**
         * The returned KeyName gives the group-1 name for index 0, the group-2 name for index 1,
         * and null for any other index.
         */
        public KeyName getKeyName(final int measIndex) {
            return new KeyName() {
                @Override
                public String getName() {
                    return measIndex != 0 && measIndex != 1 ? null :
                            measIndex == 0 ? k1 : k2;
                }
            };
        }
    }

    /**
     * Keys of every list preference on this page; doSetupPrefChangeCallbacks binds callbacks for
     * each one.
     */
    protected static enum PrefKeys implements KeyName {
        /** Operation **/
        REC_DATA_TYPE("record_data_type"),
        /** Event Recording setting **/
        EVT_DATA_INTERVAL1("event_data_interval1"),
        EVT_DATA_REC_MODE1("event_data_record_mode1"),
        EVT_DATA_LENGTH1("event_data_length1"),
        EVT_DATA_PRETRIG1("event_data_pretrigger1"),
        EVT_DATA_TRIG_SRC_OPE1("event_data_trigger_ope1"),

        EVT_DATA_INTERVAL2("event_data_interval2"),
        EVT_DATA_REC_MODE2("event_data_record_mode2"),
        EVT_DATA_LENGTH2("event_data_length2"),
        EVT_DATA_PRETRIG2("event_data_pretrigger2"),
        EVT_DATA_TRIG_SRC_OPE2("event_data_trigger_ope2"),
        ;

        String keyName;

        PrefKeys(final String keyName) {
            this.keyName = keyName;
        }

        @Override
        public String getName() {
            return keyName;
        }
    }

    /**
     * Pairs each per-group setting with its group-1 and group-2 preference keys, so code can
     * address a setting by group index.
     */
    protected static enum PH {
        INTERVAL(PrefKeys.EVT_DATA_INTERVAL1, PrefKeys.EVT_DATA_INTERVAL2),
        REC_MODE(PrefKeys.EVT_DATA_REC_MODE1, PrefKeys.EVT_DATA_REC_MODE2),
        LENGTH(PrefKeys.EVT_DATA_LENGTH1, PrefKeys.EVT_DATA_LENGTH2),
        PRETRIG(PrefKeys.EVT_DATA_PRETRIG1, PrefKeys.EVT_DATA_PRETRIG2),
        TRIG_SRC_OPE(PrefKeys.EVT_DATA_TRIG_SRC_OPE1, PrefKeys.EVT_DATA_TRIG_SRC_OPE2),
        ;

        PrefKeys k1, k2;

        PH(PrefKeys k1, PrefKeys k2) {
            this.k1 = k1;
            this.k2 = k2;
        }

        /**
         * Index 0 gives k1, 1 gives k2, and any other index gives null.
         */
        public PrefKeys get(int measIndex) {
            return measIndex != 0 && measIndex != 1 ? null :
                    measIndex == 0 ? k1 : k2;
        }
    }

    /**
     * Per-group values read from the unit: recorded channel list, event-data settings and scan
     * interval in milliseconds.
     */
    static class MeasGrpSettngs {
        public List<String> recordChList;
        public SEventData.Setting eventDataRecSetting;
        public int scanIntervalMillis;

    }

    static class ConcernedSettings {

        public List<MeasGrpSettngs> measGroupSettings = new ArrayList<MeasGrpSettngs>();
        public int chNumByModel;
        public String recMode;
        public COD.Setting cod;

        /**
         * Exactly two groups are created, matching the 0-to-1 loops used for reading, display and
         * sending.
         */
        public ConcernedSettings() {
            measGroupSettings.add(new MeasGrpSettngs());
            measGroupSettings.add(new MeasGrpSettngs());
        }
    }

    /**
     * Settings from the last SettingResponse; null until onSettingResponse runs, and read by every
     * list-rebuilding method.
     */
    ConcernedSettings settingsOnUnit;

    public static class SettingResponse implements Response {
        /**
         * Each response starts with its own two empty group settings, which the receive request
         * fills.
         */
        ConcernedSettings settingsOnUnit = new ConcernedSettings();
    }

    @Override
    protected int getFragmentId() {
        return R.xml.dual_record_basic_pref;
    }


    @Override
    protected List<String> getSendCommands() {
        List<String> commands = new ArrayList<String>();
        // One Setting object is reused for both groups; every field is overwritten before each
        // buildCommand call, so each command carries only its own group's values.
        SEventData.Setting eventDataSetting = new SEventData.Setting();
        for (int i = 0; i < 2; i++){
            eventDataSetting.measGrNo = i + 1;

            // The interval preference name is turned into milliseconds through EventRecInterval,
            // then mapped to the command's RecInterval.
            eventDataSetting.recInterval =
                    SEventData.RecInterval.getFromIntervalMillis(
                    RecordBasicConfigActivity.EventRecInterval.valueOf(getListPrefWrapper(PH.INTERVAL.get(i)).getValue())
                            .intervalMillis);
            eventDataSetting.actionMode =
                    SEventData.ActionMode.valueOf(getListPrefWrapper(PH.REC_MODE.get(i)).getValue());
            // The length preference stores an EventDataLength name, and its dataLength field gives
            // the value the command needs.
            eventDataSetting.dataLength
                    = RecordBasicConfigActivity.EventDataLength.valueOf(getListPrefWrapper(PH.LENGTH.get(i)).getValue()).dataLength;
            eventDataSetting.preTrigger =
                    SEventData.PreTrigger.valueOf(getListPrefWrapper(PH.PRETRIG.get(i)).getValue());
            eventDataSetting.triggerSourceKey =
                    OnOff.valueOf(getListPrefWrapper(PH.TRIG_SRC_OPE.get(i)).getValue());
            commands.add(new SEventData().buildCommand(eventDataSetting));

        }

        // Holds two commands, group 1 first and then group 2.
        return commands;

    }

}
