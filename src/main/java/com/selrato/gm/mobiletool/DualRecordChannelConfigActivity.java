/*
 * Reads the recording setup of a unit's two measurement groups, lets the user pick which channels
 * each group records, and turns those picks into SRecEvent commands. A background request sends a
 * series of query commands and fills a SettingResponse. onResponse passes it to onSettingResponse,
 * which stores it in settingsOnUnit and wires up each group's preferences. getMaxRecChNum, the
 * preference setup methods and getSendCommands all read settingsOnUnit, so they only work once a
 * setting response has arrived.
 */
package com.selrato.gm.mobiletool;

import android.preference.Preference;
import android.widget.ListView;

import com.selrato.gstar.app.Request;
import com.selrato.gstar.app.Response;
import com.selrato.gstar.command.COD;
import com.selrato.gstar.command.COD.DeviceType;
import com.selrato.gstar.command.GRP;
import com.selrato.gstar.command.MDS;
import com.selrato.gstar.command.SEventData;
import com.selrato.gstar.command.SEventData.RecInterval;
import com.selrato.gstar.command.SMasterScanGrp;
import com.selrato.gstar.command.SRecEvent;
import com.selrato.gstar.command.SScan;
import com.selrato.gstar.command.SScanGroup;

import java.util.ArrayList;
import java.util.List;

public class DualRecordChannelConfigActivity extends AbstractConfigActivity {

    /**
     * Stays null until onSettingResponse stores the response. Group index 0 is measurement group 1
     * and index 1 is group 2.
     */
    ConcernedSettings settingsOnUnit;

    @Override
    protected int getFragmentId() {
        return R.xml.dual_record_channel_pref;
    }

    /**
     * The constructor adds two empty group entries up front, so get(0) and get(1) are valid before
     * any values are filled in.
     */
    static class ConcernedSettings {
        public int chNumByModel;
        public String recMode;
        public COD.Setting cod;
        public List<MeasGrpSettngs> measGroupSettings = new ArrayList<>();

        public ConcernedSettings() {
            measGroupSettings.add(new MeasGrpSettngs());
            measGroupSettings.add(new MeasGrpSettngs());
        }
    }

    /**
     * 測定グループ単位できまる設定。
     */
    static class MeasGrpSettngs {
        /**
         * Channels the user may pick for this group: the group's scan-group channels, followed by
         * math and comm channels when this group is the master group.
         */
        public List<String> chList;
        /**
         * Channels the unit reports as currently recorded for this group; they become the
         * initially checked items.
         */
        public List<String> recordChList;
        public int scanIntervalMillis;
        public SEventData.Setting eventDataRecSetting;
    }

    @Override
    protected Request createSettingReceiveRequest() {
        // The runnable fills this object and getResponse returns the same instance, so its values
        // are complete only after run has finished.
        final SettingResponse resp = new SettingResponse();
        return new Request() {
            /**
             * _COD 送信
             * _MDS 送信
             * SScanGroup? 送信
             * SRecEvent? 送信
             * SMasterScanGrp? 送信
             * SEventData 送信
             */
            @Override
            public RunnableEx getRunnable() {
                return new RunnableEx() {

                    @Override
                    public void run() throws Exception {

                        // _COD
                        COD cod = new COD();
                        setupCommandProcessor(cod);
                        cod.process("_COD");
                        resp.settingsOnUnit.cod = cod.setting;

                        // MDS
                        MDS mds = new MDS();
                        setupCommandProcessor(mds);
                        mds.process("_MDS");

                        // masterの測定チャネル
                        SMasterScanGrp smsg = new SMasterScanGrp();
                        setupCommandProcessor(smsg);
                        smsg.process("SMasterScanGrp?");

                        // 各測定グループの構成
                        SScanGroup ssg = new SScanGroup();
                        setupCommandProcessor(ssg);
                        ssg.process("SScanGroup?");

                        // _GRP
                        GRP grp = new GRP();
                        setupCommandProcessor(grp);
                        grp.process("_GRP");

                        // Depends on mds.process having already filled modulePropertyList; the
                        // list it returns feeds the channel selection for both groups below.
                        List<String> strs = MDS.getIOChListFromModuleProperty(mds.modulePropertyList);
                        logd(strs.toString());

                        SScan sscan = new SScan();
                        setupCommandProcessor(sscan);
                        sscan.process("SScan?");

                        // SRecEvent
                        SRecEvent sre = new SRecEvent();
                        setupCommandProcessor(sre);
                        sre.process("SRecEvent?");

                        // SEventData?
                        SEventData sed = new SEventData();
                        setupCommandProcessor(sed);
                        sed.process("SEventData?");

                        // i is the 0-based list index and measGrNo the 1-based group number the
                        // unit uses; sed.settings is read by the 0-based index.
                        for (int i = 0; i < 2; i++) {
                            int measGrNo = i + 1;
                            resp.settingsOnUnit.measGroupSettings.get(i).scanIntervalMillis = sscan
                                    .getScanInfo(measGrNo).intervalMillis;
                            resp.settingsOnUnit.measGroupSettings.get(i).eventDataRecSetting = sed.settings.get(i);
                            resp.settingsOnUnit.measGroupSettings.get(i).recordChList = sre.setting
                                    .getRecordChList(measGrNo);
                            resp.settingsOnUnit.measGroupSettings.get(i).chList = SScanGroup.selectChannelsInScanGroup(
                                    strs, ssg.setting, measGrNo);
                            // Only the master group gets math and comm channels, and they go after
                            // its scan-group channels. Because the select-max button takes
                            // channels from the front of the list, these come last.
                            if (smsg.setting.masterGrpNo == measGrNo) {
                                resp.settingsOnUnit.measGroupSettings.get(i).chList.addAll(grp.getMathChList());
                                resp.settingsOnUnit.measGroupSettings.get(i).chList.addAll(grp.getCommChList());
                            }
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

    /**
     * setupUnitSettings must run first, since every check below reads settingsOnUnit. If both
     * groups have no channels, sending is disabled. If only one group is empty, its category is
     * disabled and a toast explains why, while the other group is still set up.
     */
    public void onSettingResponse(SettingResponse resp) {
        setupUnitSettings(resp);
        hideLoading();
        setPageState(PageStatus.Running);

        if (settingsOnUnit.measGroupSettings.get(0).chList.isEmpty()
                && settingsOnUnit.measGroupSettings.get(1).chList.isEmpty()) {
            showReplaceContentMessage(getString(R.string.ch_list_no_channels_found));
            setSendButtonEnabled(false);
        } else {
            boolean oneMeasureGroupChListEmpty = false;
            for (int i = 0; i < 2; i++) {
                final int measGrpIndex = i;
                MeasGrpSettngs mgs = settingsOnUnit.measGroupSettings.get(measGrpIndex);
                if (mgs.chList.isEmpty()) {
                    oneMeasureGroupChListEmpty = true;
                    // The empty group gets neither a list nor buttons, because setupLumpButton
                    // reads chList.get(0), which throws on an empty list.
                    getPref(PH.CATEG_EVENT_DATA.get(measGrpIndex)).setEnabled(false);
                } else {
                    setupEventChMultiList(measGrpIndex);
                    setupLumpButton(measGrpIndex);
                }
            }
            if (oneMeasureGroupChListEmpty) {
                showToast(R.string.rec_ch_message_no_channel_meas_group_cannot_be_changed);
            }
        }
    }

    /**
     * Fills one group's multi-select dialog, using the channel names as both labels and values so
     * checked items are channel names. The selection is capped at the group's limit from
     * getMaxRecChNum, and the summary shows the checked count against that limit.
     */
    void setupEventChMultiList(final int measGrpIndex) {
        final MultiSelectDialogPref multi = (MultiSelectDialogPref) getPref(PH.CUSTOM.get(measGrpIndex));
        final int maxCheckable = getMaxRecChNum(measGrpIndex);
        multi.setNumMaxSelectable(maxCheckable);
        MeasGrpSettngs mgs = settingsOnUnit.measGroupSettings.get(measGrpIndex);
        multi.setEntries(mgs.chList);
        multi.setEntryValues(mgs.chList);
        multi.setCheckedItems(mgs.recordChList);
        updateMultiSelectSummary(measGrpIndex);
        multi.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                updateMultiSelectSummary(measGrpIndex);
                return false;
            }

        });
        multi.setMessageGenerator(new MultiSelectDialogPref.CheckedStatusMessageGenenratable() {

            @Override
            public String getMessage(ListView lv) {
                // While the dialog is open, the message shows the list view's live checked count
                // next to the group's limit.
                return getResources().getString(R.string.rec_ch_select_status_format, lv.getCheckedItemCount(),
                        maxCheckable);
            }
        });
        multi.setDialogTitle(R.string.rec_ch_event_data_rec_channel);
        multi.setMaxExceedMsg(getString(R.string.rec_ch_cannot_select_anymore));
    }

    private void updateMultiSelectSummary(final int measGrpIndex) {
        final MultiSelectDialogPref multi = (MultiSelectDialogPref) getPref(PH.CUSTOM.get(measGrpIndex));
        multi.setSummary(getEventChMultiSelectSummary(multi.getCheckedItems().size(),
                getMaxRecChNum(measGrpIndex)));
    }

    private String getEventChMultiSelectSummary(int numChecked, int numMax) {
        return getString(R.string.rec_ch_select_summary_format, numChecked, numMax);
    }

    /**
     * Sets up one group's select-max and deselect-all buttons; requires a non-empty chList. The
     * selection limit is cut down to the list size. With 30 channels and a limit of 25, the first
     * 25 are selected and the summary shows the range chList[0] to chList[24]. With 8 channels it
     * selects all 8.
     */
    void setupLumpButton(final int measGrpIndex) {
        final Preference lumpSelect = getPref(PH.SELECT_MAX.get(measGrpIndex));
        MeasGrpSettngs mgs = settingsOnUnit.measGroupSettings.get(measGrpIndex);
        List<String> chList = mgs.chList;
        int maxChNum = getMaxRecChNum(measGrpIndex);
        if (chList.size() <= maxChNum) {
            maxChNum = chList.size();
        }
        String chBegin = chList.get(0);
        String chEnd = chList.get(maxChNum - 1);
        // Copies the sublist into a separate list so the click handler keeps its own fixed
        // selection.
        final List<String> maxChList = new ArrayList<>(chList.subList(0, maxChNum));

        final MultiSelectDialogPref multi = (MultiSelectDialogPref) getPref(PH.CUSTOM.get(measGrpIndex));
        lumpSelect.setSummary(getString(R.string.rec_ch_ch_select_range_format, chBegin, chEnd));
        lumpSelect.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Replaces the whole checked set with the leading channels rather than adding to
                // it, then refreshes the summary.
                multi.setCheckedItems(maxChList);
                updateMultiSelectSummary(measGrpIndex);
                return false;
            }
        });

        final Preference lumpDeselect = getPref(PH.UNSELECT_ALL.get(measGrpIndex));
        lumpDeselect.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                multi.setCheckedItems(new ArrayList<String>());
                updateMultiSelectSummary(measGrpIndex);
                return false;
            }
        });
    }

    /**
     * For each group that has channels, emits exactly maxCommandNo SRecEvent commands numbered
     * from slot 1. The checked channels fill the first slots in order and every remaining slot is
     * set to Off. For example, a TYPE1_100CH unit with 3 checked channels in group 1 gets slots
     * 1–3 set to those channels and slots 4–500 set to Off. Groups with an empty chList produce no
     * commands, and checked channels beyond maxCommandNo are not sent.
     */
    @Override
    protected List<String> getSendCommands() {

        List<String> commands = new ArrayList<>();

        int maxCommandNo = 0;
        if (settingsOnUnit.cod.type == COD.DeviceType.TYPE1_100CH) {
            maxCommandNo = 500;
        } else {
            maxCommandNo = 1000;
        }

        for (int measGrpIndex = 0; measGrpIndex < 2; measGrpIndex++) {

            int measureGroudNo = measGrpIndex + 1;
            MultiSelectDialogPref multi = (MultiSelectDialogPref) getPref(PH.CUSTOM.get(measGrpIndex));
            List<String> checkedChList = multi.getCheckedItems();
            if (!settingsOnUnit.measGroupSettings.get(measGrpIndex).chList.isEmpty()) {
                for (int i = 0; i < maxCommandNo; i++) {
                    // チャネルをセット
                    if (i < checkedChList.size()) {
                        String chname = checkedChList.get(i);
                        commands.add(String.format("SRecEvent,%d,%d,%s,%s", measureGroudNo, i + 1,
                                RecordChannelConfigActivity.getChTypeString(chname),
                                RecordChannelConfigActivity
                                        .getChNoString(chname)));
                    } else {
                        commands.add(String.format("SRecEvent,%d,%d,%s",
                                measureGroudNo, i + 1, "Off"));
                    }
                }
            }
        }
        return commands;
    }

    private void setupUnitSettings(SettingResponse resp) {
        settingsOnUnit = resp.settingsOnUnit;
    }

    /**
     * The limit depends on the device type and on this group's event-data record interval read
     * from the unit.
     */
    protected int getMaxRecChNum(int measGrpIndex) {
        return DualEventMaxCh.getMaxCh(settingsOnUnit.cod.type, settingsOnUnit.measGroupSettings.get(measGrpIndex).eventDataRecSetting.recInterval);
    }

    /**
     * Table of maximum recordable channels. getMaxCh returns the first row in declaration order
     * that matches, and a null field matches anything. That is why each *_INTVLELSE row must stay
     * after its type's specific rows, and why DEFAULT, which matches every input, must stay last.
     * For example, TYPE2_500CH at INTVL_10MS gives 40, and TYPE1_100CH at INTVL_200MS has no
     * specific row, so it falls to TYPE1_INTVLELSE and gives 250.
     */
    protected static enum DualEventMaxCh {
        TYPE1_INTVL5MS(COD.DeviceType.TYPE1_100CH, RecInterval.INTVL_5MS, 5),
        TYPE1_INTVL10MS(COD.DeviceType.TYPE1_100CH, RecInterval.INTVL_10MS, 10),
        TYPE1_INTVL20MS(COD.DeviceType.TYPE1_100CH, RecInterval.INTVL_20MS, 20),
        TYPE1_INTVL50MS(COD.DeviceType.TYPE1_100CH, RecInterval.INTVL_50MS, 50),
        TYPE1_INTVL100MS(COD.DeviceType.TYPE1_100CH, RecInterval.INTVL_100MS, 100),
        TYPE1_INTVLELSE(COD.DeviceType.TYPE1_100CH, null, 250),

        TYPE2_INTVL1MS(COD.DeviceType.TYPE2_500CH, RecInterval.INTVL_1MS, 5),
        TYPE2_INTVL2MS(COD.DeviceType.TYPE2_500CH, RecInterval.INTVL_2MS, 10),
        TYPE2_INTVL5MS(COD.DeviceType.TYPE2_500CH, RecInterval.INTVL_5MS, 25),
        TYPE2_INTVL10MS(COD.DeviceType.TYPE2_500CH, RecInterval.INTVL_10MS, 40),
        TYPE2_INTVL20MS(COD.DeviceType.TYPE2_500CH, RecInterval.INTVL_20MS, 50),
        TYPE2_INTVL50MS(COD.DeviceType.TYPE2_500CH, RecInterval.INTVL_50MS, 50),
        TYPE2_INTVL100MS(COD.DeviceType.TYPE2_500CH, RecInterval.INTVL_100MS, 100),
        TYPE2_INTVL200MS(COD.DeviceType.TYPE2_500CH, RecInterval.INTVL_200MS, 200),
        TYPE2_INTVLELSE(COD.DeviceType.TYPE2_500CH, null, 600),

        DEFAULT(null, null, 600);

        DeviceType deviceType;
        RecInterval recIntvl;
        int maxCh;

        private DualEventMaxCh(DeviceType deviceType, RecInterval recIntvl, int maxCh) {
            this.deviceType = deviceType;
            this.recIntvl = recIntvl;
            this.maxCh = maxCh;
        }

        public boolean isFor(DeviceType deviceType, RecInterval ri) {
            // A null device type or interval in the row acts as a wildcard; otherwise the values
            // must be the same enum constant.
            return ((this.deviceType == null || deviceType == this.deviceType) && (this.recIntvl == null || this.recIntvl == ri));
        }

        public static int getMaxCh(DeviceType deviceType, RecInterval ri) {
            for (DualEventMaxCh r : values()) {
                if (r.isFor(deviceType, ri)) {
                    return r.maxCh;
                }
            }
            return DEFAULT.maxCh;
        }
    }

    /**
     * Preference keys for the two groups; keys ending in 1 belong to group index 0 and keys ending
     * in 2 to index 1.
     */
    protected static enum PrefKeys implements AbstractConfigActivity.KeyName {
        CATEG_EVENT_DATA1("categ_event_data1"),
        CUSTOM1("custom1"),
        SELECT_MAX1("select_max1"),
        UNSELECT_ALL1("unselect_all1"),
        CATEG_EVENT_DATA2("categ_event_data2"),
        CUSTOM2("custom2"),
        SELECT_MAX2("select_max2"),
        UNSELECT_ALL2("unselect_all2");

        PrefKeys(String keyName) {
            this.keyName = keyName;
        }

        String keyName;

        @Override
        public String getName() {
            return keyName;
        }

    }

    /**
     * Maps a group index to that group's key for one kind of preference, so code can loop over the
     * index instead of naming keys.
     */
    protected static enum PH {
        CATEG_EVENT_DATA(PrefKeys.CATEG_EVENT_DATA1, PrefKeys.CATEG_EVENT_DATA2),
        CUSTOM(PrefKeys.CUSTOM1, PrefKeys.CUSTOM2),
        SELECT_MAX(PrefKeys.SELECT_MAX1, PrefKeys.SELECT_MAX2),
        UNSELECT_ALL(PrefKeys.UNSELECT_ALL1, PrefKeys.UNSELECT_ALL2);

        PrefKeys k1;
        PrefKeys k2;

        PH(PrefKeys k1, PrefKeys k2) {
            this.k1 = k1;
            this.k2 = k2;
        }

        /**
         * Returns null for any index other than 0 or 1.
         */
        public PrefKeys get(int measGrpIndex) {
            return (measGrpIndex == 0 || measGrpIndex == 1)
                    ? (measGrpIndex == 0 ? k1 : k2)
                    : null;
        }
    }

    public static class SettingResponse implements Response {
        ConcernedSettings settingsOnUnit = new ConcernedSettings();
    }
}
