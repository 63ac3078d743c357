/*
 * Builds the screen that edits the unit's measurement interval. A background request reads scan
 * group 1's interval, the recognized modules, the multi-batch setting and the measurement mode
 * into a SettingResponse. onSettingResponse stores that in settingsOnUnit, limits the list choices
 * with getMinIntervalMillis and selects the current value. Sending turns the chosen entry into one
 * "SScan,1,<interval>" command. The change result starts a fresh read, so the screen shows what
 * the unit accepted. settingsOnUnit must be set before getMinIntervalMillis or updatePreference
 * runs.
 */
package com.selrato.gm.mobiletool;

import android.app.Fragment;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;

import com.selrato.gstar.app.Request;
import com.selrato.gstar.app.Response;
import com.selrato.gstar.command.FIsMeasMode;
import com.selrato.gstar.command.FIsMlt;
import com.selrato.gstar.command.FSysConf;
import com.selrato.gstar.command.SScan;

import java.util.ArrayList;
import java.util.List;

public class MeasureSettingActivity extends AbstractConfigActivity {

    /**
     * Unit values that decide which intervals may be offered and which one is selected.
     */
    class ConcernedSetting {
        public int intervalMillis;
        public List<FSysConf.ModuleType> recognizedModules = new ArrayList<FSysConf.ModuleType>();
        public FIsMlt.Setting mltbt;
        public FIsMeasMode.MeasMode measmode;
    }

    class SettingResponse implements Response {
        public ConcernedSetting settings = new ConcernedSetting();

        public String toString() {
            return this.getClass().getSimpleName()
                    + " itnerval millis="
                    + this.settings.intervalMillis;
        }
    }

    /**
     * The key string must match the preference in the measure_setting XML. getMeasureIntervalLP
     * uses the same literal directly, so both must change together.
     */
    protected enum PrefKeys implements KeyName {
        MEASURE_INTERVAL("measure_interval");

        String keyName;

        PrefKeys(String keyName) {
            this.keyName = keyName;
        }

        @Override
        public String getName() {
            return this.keyName;
        }
    }

    /**
     * Constants are declared in ascending millis order, and getIntervalsGreaterEqual keeps that
     * order. commandStr is both the SScan argument and the list label. name() is what the
     * preference stores as its value.
     */
    protected enum Intervals {
        INTVL_1MS("1ms", 1)
        , INTVL_2MS("2ms", 2)
        , INTVL_5MS("5ms", 5)
        , INTVL_10MS("10ms", 10)
        , INTVL_20MS("20ms", 20)
        , INTVL_50MS("50ms", 50)
        , INTVL_100MS("100ms", 100)
        , INTVL_200MS("200ms", 200)
        , INTVL_500MS("500ms", 500)
        , INTVL_1S("1s", 1000)
        , INTVL_2S("2s", 2000)
        , INTVL_5S("5s", 5000)
        ;

        String commandStr;
        int millis;

        Intervals(String commandStr, int millis) {
            this.commandStr = commandStr;
            this.millis = millis;
        }

        /**
         * Keeps every constant whose millis is at least the limit. For example, 500 gives 500ms,
         * 1s, 2s and 5s, and any limit above 5000 gives an empty list.
         */
        public static List<Intervals> getIntervalsGreaterEqual(int millis){
            List<Intervals> list = new ArrayList<Intervals>();
            for (Intervals i : Intervals.values()){
                if(i.millis < millis){
                    continue;
                }
                list.add(i);
            }
            return list;
        }

        /**
         * Matches only exact millis values and returns null otherwise. For example, 300 has no
         * constant.
         */
        public static Intervals getElemFromIntervalMillis(int millis){
            for(Intervals i : Intervals.values()){
                if(i.millis != millis){
                    continue;
                }
                return i;
            }
            return null;
        }
    }

    /**
     * Replaced on each SettingResponse and null before the first one arrives.
     */
    ConcernedSetting settingsOnUnit;

    @Override
    protected Request createSettingReceiveRequest() {
        // One response object per request: the runnable fills it, and getResponse hands the same
        // instance back.
        final SettingResponse response = new SettingResponse();
        return new Request() {
            @Override
            public RunnableEx getRunnable() {
                return new RunnableEx() {
                    @Override
                    public void run() throws Exception {
                        SScan sscan = new SScan();
                        setupCommandProcessor(sscan);
                        // Scan info index 1 is the same group that getSendCommands writes with
                        // "SScan,1,".
                        sscan.process("SScan?");
                        response.settings.intervalMillis =
                                sscan.getScanInfo(1).intervalMillis;
                        FSysConf fs = new FSysConf();
                        setupCommandProcessor(fs);
                        fs.process("FSysConf");
                        FSysConf.ModuleComposition composition = fs.getModuleComposition();
                        response.settings.recognizedModules
                         = new ArrayList<FSysConf.ModuleType>(
                                 composition.recognizedModuleComposition.values());
                        
                        // If FIsMlt fails, the code assumes multi-batch is off, so it does not
                        // raise the minimum interval.
                        try {
                            FIsMlt fismlt = new FIsMlt();
                            setupCommandProcessor(fismlt);
                            fismlt.process("FIsMlt");
                            response.settings.mltbt = fismlt.getSetting();
                        } catch (Exception e) {
                            response.settings.mltbt = new FIsMlt.Setting();
                            response.settings.mltbt.usingMltBatch = false;
                        }

                        // If the mode query fails, the code falls back to NORMAL, which keeps the
                        // high-speed 1 ms floor out of the choices.
                        try {
                            FIsMeasMode fismeasmode = new FIsMeasMode();
                            setupCommandProcessor(fismeasmode);
                            fismeasmode.process("FIsMeasMode");
                            response.settings.measmode = fismeasmode.setting.measMode;
                        } catch (Exception e) {
                            response.settings.measmode = FIsMeasMode.MeasMode.NORMAL;
                        }
                    }
                };
            }

            @Override
            public Response getResponse() {
                return response;
            }
        };
    }

    @Override
    protected void doSendChange(List<String> commands) {
        postRequest(createChangeCommandRequest(commands, 30000));
    }

    @Override
    protected List<String> getSendCommands() {
        List<String> commands = new ArrayList<String>();
        ListPreference lp = getMeasureIntervalLP();
        // The stored value is an enum name. For example, "INTVL_500MS" resolves to commandStr
        // "500ms", which gives "SScan,1,500ms".
        String command = "SScan,1,"
                                     + Intervals.valueOf(lp.getValue()).commandStr;
        commands.add(command);
        return commands;
    }

    @Override
    public void onResponse(Response resp) {
        if(resp instanceof SettingResponse) {
            onSettingResponse((SettingResponse)resp);
        } else if (resp instanceof GeneralResponse){
            onChangeResultResponse((GeneralResponse)resp);
        } else {
            super.onResponse(resp);
        }
    }

    public void onChangeResultResponse(GeneralResponse resp) {
        // Rereads the unit after a change so the selection reflects what was actually applied.
        postRequest(createSettingReceiveRequest());
    }

    protected void onSettingResponse(SettingResponse resp) {
        settingsOnUnit = resp.settings;
        // On the first load the choices are built. After a send only the selected value is
        // refreshed. In any other state the settings are stored but the screen is left alone.
        if(isPageState(PageStatus.ReceivingSetting)){
            setupPreference();
            updatePreference();
            hideLoading();
            setPageState(PageStatus.Running);
        } else if(isPageState(PageStatus.SendingCommands)) {
            updatePreference();
            hideLoading();
            setPageState(PageStatus.Running);
        }
    }

    /**
     * Maps 100 to 5000 ms onto interval strings. Any other value, such as 300 or 1, yields "1s".
     */
    protected String getIntervalValue(int intervalMillis){
        String s;
        switch(intervalMillis){
        case    100:
            s = "100ms";
            break;
        case    200:
            s = "200ms";
            break;
        case    500:
            s = "500ms";
            break;
        case  1000:
            s = "1s";
            break;
        case  2000:
            s = "2s";
            break;
        case  5000:
            s = "5s";
            break;
        default:
            s = "1s";
        }
        return s;
    }

    /**
     * Assumes the fragment in main_fragment_holder is a PreferenceFragment, or the cast fails.
     */
    protected ListPreference getMeasureIntervalLP() {
        Fragment f = getFragmentManager().findFragmentById(R.id.main_fragment_holder);
        return (ListPreference) ((PreferenceFragment)f).getPreferenceScreen().findPreference("measure_interval");
    }

    /**
     * Takes the largest applicable floor, so the order of the checks does not matter. For example,
     * high-speed mode starts at 1, an L10 module raises it to max(1,500)=500, and an EMR10 module
     * raises it to 1000.
     */
    protected int getMinIntervalMillis() {
        int minInterval = 100;
        if(isHighSpeedMode()) {
            minInterval = 1;
        }
        if(settingsOnUnit.recognizedModules.contains(FSysConf.ModuleType.MODTYPE_L10)) {
            minInterval = Math.max(minInterval, 500);
        }
        if(settingsOnUnit.recognizedModules.contains(FSysConf.ModuleType.MODTYPE_EMR10)) {
            minInterval = Math.max(minInterval, 1000);
        }
        if(settingsOnUnit.mltbt.usingMltBatch) {
            minInterval = Math.max(minInterval, 500);
        }

        return minInterval;
    }

    private boolean isHighSpeedMode() {
        return settingsOnUnit.measmode == FIsMeasMode.MeasMode.HIGHSPEED;
    }

    /**
     * Runs only on the first load, so the offered choices are not rebuilt after a send. Callbacks
     * are registered before the entries are filled.
     */
    protected void setupPreference() {
        ListPrefWrapper lp = getListPrefWrapper(PrefKeys.MEASURE_INTERVAL);
        bindListPrefCallbacks(PrefKeys.MEASURE_INTERVAL);
        registerPrefChangeCbk(PrefKeys.MEASURE_INTERVAL, createApplyCallback());
        registerPrefChangeCbk(PrefKeys.MEASURE_INTERVAL, createSummarySyncCallback());

        List<Intervals> intervals = Intervals.getIntervalsGreaterEqual(getMinIntervalMillis());
        List<String> entries = new ArrayList<String>();
        List<String> entryValues = new ArrayList<String>();
        for(Intervals i : intervals){
            entries.add(i.commandStr);
            entryValues.add(i.name());
        }
        lp.setEntriesAndValues(entries, entryValues);
    }

    protected void updatePreference() {
        ListPrefWrapper lp = getListPrefWrapper(PrefKeys.MEASURE_INTERVAL);
        // Selects the unit's current interval by its enum name, so the unit's millis must appear
        // in Intervals.
        lp.setValue(Intervals.getElemFromIntervalMillis(settingsOnUnit.intervalMillis).name());
    }

    @Override
    protected int getFragmentId() {
        return R.xml.measure_setting;
    }
}
