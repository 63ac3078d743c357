/*
 * Loads the unit's channel and recording settings in one background request, then builds a screen
 * for choosing which channels event data records. The request runs its commands in a fixed
 * sequence and fills a SettingResponse. onResponse stores the result in settingsOnUnit, which
 * every later method reads, so nothing that touches the channel list or the limit may run before
 * that response arrives. The limit comes from the EventMaxCh table, keyed by device type,
 * recording mode, event interval and batch state. On send, the chosen channels become one
 * SRecEvent command per slot, and the unused slots are switched off.
 */
package com.selrato.gm.mobiletool;

import android.preference.Preference;
import android.widget.ListView;

import com.selrato.gstar.app.Request;
import com.selrato.gstar.app.Response;
import com.selrato.gstar.command.COD;
import com.selrato.gstar.command.COD.DeviceType;
import com.selrato.gstar.command.FIsMlt;
import com.selrato.gstar.command.GRP;
import com.selrato.gstar.command.MDS;
import com.selrato.gstar.command.SEventData;
import com.selrato.gstar.command.SEventData.RecInterval;
import com.selrato.gstar.command.SMemory;
import com.selrato.gstar.command.SMemory.RecMode;
import com.selrato.gstar.command.SRecEvent;
import com.selrato.gstar.command.SScan;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RecordChannelConfigActivity extends AbstractConfigActivity {

    public static class SettingResponse implements Response {
        // package private
        ConcernedSettings settingsOnUnit = new ConcernedSettings();

    }

    /**
     * Snapshot of the unit settings this screen needs. chList holds every selectable channel, and
     * recordChList holds the channels currently assigned to event recording.
     */
    static class ConcernedSettings {
        public List<String> chList;
        public int chNumByModel;
        public COD.Setting cod;
        public int scanIntervalMillis;
        public RecMode recMode;
        public boolean eventDataRecTarget;
        public SEventData.Setting eventDataRecSetting;
        public List<String> recordChList;
        public FIsMlt.Setting mltbt;
    }


    @Override
    protected int getFragmentId() {
        return R.xml.record_channel_pref;
    }


    ConcernedSettings settingsOnUnit;

    // overrided
    @Override
    protected Request createSettingReceiveRequest() {
        final SettingResponse resp = new SettingResponse();

        return new Request(){
            @Override
            public RunnableEx getRunnable() {
                return new RunnableEx(){
                    public void run() throws Exception {
                        // The commands run one after another in this order. An exception from any
                        // of them except FIsMlt leaves run, so the later fields are not filled.
                        COD cod = new COD();
                        setupCommandProcessor(cod);
                        cod.process("_COD");
                        resp.settingsOnUnit.cod = cod.setting;

                        MDS mds = new MDS();
                        setupCommandProcessor(mds);
                        mds.process("_MDS");
                        resp.settingsOnUnit.chList = MDS.getIOChListFromModuleProperty(mds.modulePropertyList);

                        GRP grp = new GRP();
                        setupCommandProcessor(grp);
                        grp.process("_GRP");
                        // Math and communication channels are appended after the IO channels. The
                        // list therefore starts with IO channels, and the lump-select range
                        // depends on this order.
                        resp.settingsOnUnit.chList.addAll(grp.getMathChList());
                        resp.settingsOnUnit.chList.addAll(grp.getCommChList());

                        SMemory smemory = new SMemory();
                        setupCommandProcessor(smemory);
                        smemory.process("SMemory?");
                        resp.settingsOnUnit.recMode = smemory.getRecMode();

                        SScan sscan = new SScan();
                        setupCommandProcessor(sscan);
                        sscan.process("SScan?");
                        // Only the scan entry at index 1 is read for the interval.
                        resp.settingsOnUnit.scanIntervalMillis = sscan.getScanInfo(1).intervalMillis;


                        SRecEvent sre = new SRecEvent();
                        setupCommandProcessor(sre);
                        sre.process("SRecEvent?");
                        resp.settingsOnUnit.recordChList = sre.setting.getRecordChList();



                        SEventData sed = new SEventData();
                        setupCommandProcessor(sed);
                        sed.process("SEventData,1?");
                        resp.settingsOnUnit.eventDataRecSetting = sed.settings.get(0);
                        // Event data counts as a recording target only in the E1 and D_E1 modes.
                        // In any other mode, checkRecMode makes the screen read-only.
                        resp.settingsOnUnit.eventDataRecTarget =
                                resp.settingsOnUnit.recMode == RecMode.D_E1 ||
                                resp.settingsOnUnit.recMode == RecMode.E1;

                        // If the batch query throws, batch is treated as off instead of failing
                        // the whole load.
                        try {
                            FIsMlt fismlt = new FIsMlt();
                            setupCommandProcessor(fismlt);
                            fismlt.process("FIsMlt");
                            resp.settingsOnUnit.mltbt = fismlt.getSetting();
                        } catch (Exception e) {
                            resp.settingsOnUnit.mltbt = new FIsMlt.Setting();
                            resp.settingsOnUnit.mltbt.usingMltBatch = false;
                        }
                    }
                };
            }

            @Override
            public Response getResponse() {
                return resp;
            }
        };

    }



    @Override
    public void onResponse(Response resp) {
        if (resp instanceof SettingResponse) {
            onSettingResponse((SettingResponse) resp);
        } else {
            super.onResponse(resp);
        }
    }

    private void setupUnitSettings(SettingResponse resp){
        settingsOnUnit = resp.settingsOnUnit;
    }

    private void onSettingResponse(SettingResponse resp) {
        setupUnitSettings(resp);

        hideLoading();
        setPageState(AppBasicActivity.PageStatus.Running);

        // An empty channel list ends setup here. This also keeps setupLumpButton from reading the
        // first element of an empty list.
        if(settingsOnUnit.chList.isEmpty()){
            showReplaceContentMessage(getString(R.string.ch_list_no_channels_found));
            setSendButtonEnabled(false);
        } else {
            setupEventChMultiList();
            setupLumpButton();

            checkRecMode();
        }
    }

    private void checkRecMode() {
        // When event data is not a recording target, the channel category is disabled, a toast
        // explains why, and the send button is turned off.
        if(! isEventRecordChChangeable()){
            getPref("categ_event_data").setEnabled(false);
            showToastLong(R.string.rec_ch_message_only_when_event_data_is_record_target);
            setSendButtonEnabled(false);
        }
    }

    private boolean isEventRecordChChangeable(){
        return settingsOnUnit.eventDataRecTarget && ! settingsOnUnit.chList.isEmpty();
    }

    protected void onOperationStatusChanged(boolean oldRec, boolean newRec, boolean oldCalc, boolean newCalc) {
        // The base handling runs only while event channels can be changed. Otherwise this status
        // update is dropped for this screen, and the same holds for the three overrides below.
        if(isEventRecordChChangeable()) {
            super.onOperationStatusChanged(oldRec, newRec, oldCalc, newCalc);
        }
    }

    protected void onOperationStatusReceived(boolean rec, boolean calc){
        if(isEventRecordChChangeable()) {
            super.onOperationStatusReceived(rec, calc);
        }
    };

    protected void onUserAuthChanged(
            Map<AppBasicActivity.UserAuthority, Boolean> oldUserAuthMap, Map<AppBasicActivity.UserAuthority, Boolean> newUserAuthMap) {
        if(isEventRecordChChangeable()) {
            super.onUserAuthChanged(oldUserAuthMap, newUserAuthMap);
        }
    }

    protected void onConfigChangeAuthChanged(boolean permitted){
        if(isEventRecordChChangeable()) {
            super.onConfigChangeAuthChanged(permitted);
        }
    }

    private void setupEventChMultiList() {
        final MultiSelectDialogPref multi = (MultiSelectDialogPref)getPref("custom");

        final int maxCheckable = getMaxRecChNum();
        multi.setNumMaxSelectable(maxCheckable);

        // Entries and values are the same list, so the names shown are the values that are stored
        // and sent.
        multi.setEntries(settingsOnUnit.chList);
        multi.setEntryValues(settingsOnUnit.chList);
        multi.setCheckedItems(getEventDataRecordChList());
        updateMultiSelectSummary();

        multi.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference,
                    Object newValue) {
                updateMultiSelectSummary();
                // The dialog has already stored the new selection before calling this listener.
                // Returning false only stops the framework from persisting the value, and the
                // summary is refreshed from the stored list.
                return false;
            }

         });
        
        multi.setMessageGenerator(new MultiSelectDialogPref.CheckedStatusMessageGenenratable(){
            @Override
            public String getMessage(ListView lv) {
                // Rebuilt after each click in the dialog, giving a live count of checked items
                // against the limit.
                return getResources().getString(R.string.rec_ch_select_status_format,
                        lv.getCheckedItemCount(), maxCheckable);
            }
        });
        
        multi.setDialogTitle(R.string.rec_ch_event_data_rec_channel);
        
        multi.setMaxExceedMsg(getString(R.string.rec_ch_cannot_select_anymore));
    }

    private void updateMultiSelectSummary(){
        MultiSelectDialogPref multi = (MultiSelectDialogPref)getPref("custom");
        multi.setSummary(getEventChMultiSelectSummary(multi.getCheckedItems().size(), getMaxRecChNum()));
    }

    private void setupLumpButton() {
        final Preference lumpSelect = getPref("select_max");
        final List<String> chList = settingsOnUnit.chList;
        final int maxChNum = getMaxRecChNum();
        // Lump select takes the first min(channel count, limit) channels. Example: 30 channels and
        // a limit of 100 give 30, so the summary spans chList[0] to chList[29].
        final int numLimit = (chList.size() <= maxChNum) ? chList.size() : maxChNum;

        final String chBegin = chList.get(0);
        final String chEnd = chList.get(numLimit - 1);
        // The sublist is copied into a new list instead of being kept as a view of chList.
        final List<String> maxChList = new ArrayList<String>(chList.subList(0, numLimit));

        final MultiSelectDialogPref multi = (MultiSelectDialogPref)getPref("custom");
        lumpSelect.setSummary(
                getString(R.string.rec_ch_ch_select_range_format, chBegin, chEnd));
        lumpSelect.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Replaces the selection directly without opening the dialog. getSendCommands
                // reads this stored list at the next send.
                multi.setCheckedItems(maxChList);
                updateMultiSelectSummary();
                return false;
            }
        });

        final Preference lumpDeselect = getPref("unselect_all");
        lumpDeselect.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                multi.setCheckedItems(new ArrayList<String>());
                updateMultiSelectSummary();
                return false;
            }
        });
    }

    private int getMaxRecChNum(){
        // Reads settingsOnUnit, so it gives a valid result only after the settings response has
        // been stored.
        return EventMaxCh.getMaxCh(settingsOnUnit.cod.type,
                                   settingsOnUnit.recMode,
                                   settingsOnUnit.eventDataRecSetting.recInterval,
                                   isMltBatch());
    }

    private String getEventChMultiSelectSummary(int numChecked, int numMax){
        return getString(R.string.rec_ch_select_summary_format, numChecked, numMax);
    }

    private List<String> getEventDataRecordChList(){
        return settingsOnUnit.recordChList;
    }


    private boolean isMltBatch(){
        return settingsOnUnit != null && settingsOnUnit.mltbt.usingMltBatch;
    }

    /**
     * Rows are tried in declaration order, and the first match wins. A null field matches any
     * value, so each group lists its specific intervals before its catch-all row. Example:
     * TYPE2_500CH, E1 and 500 ms with batch on skips the MbOff row and matches the MbOn row,
     * giving 500. The same settings with batch off give 1000. Type 1 rows ignore the recording
     * mode.
     */
    protected enum EventMaxCh {
        TYPE1_INTVL100MS(DeviceType.TYPE1_100CH, null, RecInterval.INTVL_100MS, 100),
        TYPE1_INTVL200MS(DeviceType.TYPE1_100CH, null, RecInterval.INTVL_200MS, 200),
        TYPE1_INTVLELSE (DeviceType.TYPE1_100CH, null, null, 500),

        TYPE2_MODE_E_INTVL100MS(DeviceType.TYPE2_500CH, RecMode.E1, RecInterval.INTVL_100MS, 500),
        TYPE2_MODE_E_INTVL200MS(DeviceType.TYPE2_500CH, RecMode.E1, RecInterval.INTVL_200MS, 500),
        TYPE2_MODE_E_INTVL500MS(DeviceType.TYPE2_500CH, RecMode.E1, RecInterval.INTVL_500MS, 1000, MBCompatiblility.MbOff),
        TYPE2_MODE_E_INTVL500MS_MBON(DeviceType.TYPE2_500CH, RecMode.E1, RecInterval.INTVL_500MS, 500, MBCompatiblility.MbOn),
        TYPE2_MODE_E_INTVLELSE (DeviceType.TYPE2_500CH, RecMode.E1, null, 1000),

        TYPE2_MODE_DE_INTVL100MS(DeviceType.TYPE2_500CH, RecMode.D_E1, RecInterval.INTVL_100MS, 100),
        TYPE2_MODE_DE_INTVL200MS(DeviceType.TYPE2_500CH, RecMode.D_E1, RecInterval.INTVL_200MS, 200),
        TYPE2_MODE_DE_INTVL500MS(DeviceType.TYPE2_500CH, RecMode.D_E1, RecInterval.INTVL_500MS, 500),
        TYPE2_MODE_DE_INTVLELSE (DeviceType.TYPE2_500CH, RecMode.D_E1, null, 1000),

        /**
         * Every field is null and the batch rule is Any, so this row matches any input and the
         * lookup ends here at the latest.
         */
        DEFAULT(null, null, null, 1000);


        COD.DeviceType deviceType;
        RecMode        recMode;
        RecInterval    recInterval;
        int            maxCh;
        /**
         * Constants built with the four-argument constructor keep Any, so they match with batch on
         * or off.
         */
        MBCompatiblility mbCompati = MBCompatiblility.Any;

        public boolean isFor(DeviceType dType, RecMode rMode, RecInterval rItv, boolean mbOn){
            return (deviceType == null || deviceType == dType) &&
                   (recMode    == null || recMode    == rMode ) &&
                   (recInterval== null || recInterval== rItv ) &&
                    mbCompati.isAvailable(mbOn);
        }
        public static int getMaxCh(DeviceType deviceType, RecMode recMode, RecInterval recInterval, boolean mbOn){
            for(EventMaxCh i: values()){
                if(i.isFor(deviceType, recMode, recInterval, mbOn)) return i.maxCh;
            }
            return DEFAULT.maxCh;
        }

        EventMaxCh(DeviceType deviceType, RecMode recMode, RecInterval recInterval, int maxChNum){
            this.deviceType = deviceType;
            this.recInterval = recInterval;
            this.recMode = recMode;
            maxCh = maxChNum;
        }

        EventMaxCh(DeviceType deviceType, RecMode recMode, RecInterval recInterval, int maxChNum,
                   MBCompatiblility mbc){
            this(deviceType, recMode, recInterval, maxChNum);
            this.mbCompati = mbc;
        }

        private static enum MBCompatiblility {
            Any, MbOn, MbOff;
            /**
             * Any matches both states, while MbOn and MbOff each match only their own state. The
             * trailing return is there because Java requires a return after a switch over an enum.
             */
            public boolean isAvailable(boolean isBatchOn){
                switch(this){
                case Any: return true;
                case MbOff: return ! isBatchOn;
                case MbOn: return isBatchOn;
                }
                return false;
            }
        }
    }

    // OVERRIDE
    @Override
    protected List<String> getSendCommands(){
        ArrayList<String> commands = new ArrayList<String>();
        final MultiSelectDialogPref multi = (MultiSelectDialogPref) getPref("custom");
        List<String> checkedChList = multi.getCheckedItems();

        // The slot count is fixed by device type: 500 for TYPE1_100CH and 1000 for any other type.
        final int maxCommandNo =
                (settingsOnUnit.cod.type == DeviceType.TYPE1_100CH)
                ? 100 * 5
                : 500 * 2;

        // Every slot up to the count gets a command, so slots beyond the selection are switched
        // off and no earlier assignment stays. Example: on a type 1 unit with two channels chosen,
        // slots 1 and 2 carry those channels and slots 3 to 500 get "SRecEvent,1,n,Off". A
        // selection longer than the slot count is cut at that count.
        for(int i=0; i < maxCommandNo; ++i) {
            if (i < checkedChList.size()) {
                final String chname = checkedChList.get(i);
                commands.add(String.format("SRecEvent,%d,%d,%s,%s",
                                           1, i+1, getChTypeString(chname), getChNoString(chname)));
            } else {
                commands.add(String.format("SRecEvent,%d,%d,%s",
                                            1, i+1, "Off"));
            }
        }



        return commands;
    }

    /**
     * The pattern must match the whole name. "A" plus digits gives Math, and "C" plus digits gives
     * Com. Any other name, including one with other letters or no digits, gives IO. Example: "A12"
     * gives Math and "C3" gives Com.
     */
    protected static String getChTypeString(String chname) {
        if(Pattern.compile("A\\d+").matcher(chname).matches()) {
            return "Math";
        } else if(Pattern.compile("C\\d+").matcher(chname).matches()){
            return "Com";
        } else {
            return "IO";
        }
    }

    /**
     * Returns the first run of digits with any leading zeros kept, or an empty string if the name
     * has no digits. Example: "A012" gives "012".
     */
    protected static String getChNoString(String chName) {
        Matcher m = Pattern.compile("(\\d+)").matcher(chName);
        if(m.find()) {
            return m.group(1);
        } else {
            return "";
        }
    }

}
