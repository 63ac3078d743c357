/*
 * Lets the user set the input, range, math and span of one or more analog input channels on the
 * connected unit. One background request reads the per-channel settings for the universal-input
 * (SRangeAI) and current-input (SRangeAICurrent) families, the module layout and the temperature
 * unit, and hands them back as a SettingResponse. Choosing the begin channel loads that channel's
 * values into the editors. Preference callbacks then keep the input, range, math and span lists
 * consistent with each other. On send, one command per selected channel whose module supports the
 * chosen input is built from the shown values plus a hidden per-channel setting that carries the
 * fields not on screen.
 */
package com.selrato.gm.mobiletool;

import android.content.Context;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;

import com.selrato.gstar.app.Request;
import com.selrato.gstar.app.ResourceUtils;
import com.selrato.gstar.app.Response;
import com.selrato.gstar.command.FSysConf;
import com.selrato.gstar.command.GeneralCommandProcessor;
import com.selrato.gstar.command.RangeConstants;
import com.selrato.gstar.command.SRangeAI;
import com.selrato.gstar.command.SRangeAICurrent;
import com.selrato.gstar.command.STemp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Preference page whose editors are driven by the nested enums below and by the channel data kept
 * in the maps and lists further down.
 */
public class AiRangeConfigActivity extends AbstractConfigActivity {
    /**
     * Span editors accept signed decimal numbers; the three InputType flags are combined with
     * bitwise OR and applied in adjustSpanForRangeType.
     */
    static final int SPAN_EDIT_TEXT_INPUT_TYPE = android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_SIGNED | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL;

    /**
     * Module types that offer the universal voltage, GS, TC and DI inputs;
     * InputTypeInfo.isAvailableWith checks membership in arrays like this one.
     */
    static FSysConf.ModuleType[] ModuleSetUniv = new FSysConf.ModuleType[] {
        FSysConf.ModuleType.MODTYPE_AI10,
        FSysConf.ModuleType.MODTYPE_HIGHSPEED_AI,
        FSysConf.ModuleType.MODTYPE_EMR10,
        FSysConf.ModuleType.MODTYPE_L10
    };

    /**
     * Only the high-speed module. UNV_VOLT_HIGHSPEED uses it, and getAvailableTypes drops UNV_VOLT
     * whenever this entry matches, so a high-speed channel lists a single voltage choice.
     */
    static FSysConf.ModuleType[] ModuleSetVolt100 = new FSysConf.ModuleType[] {
        FSysConf.ModuleType.MODTYPE_HIGHSPEED_AI
    };

    /**
     * Same as ModuleSetUniv plus the 4-wire RTD module, so SKIP is offered on 4-wire channels too.
     */
    static FSysConf.ModuleType[] ModuleSetUnivSkippable = new FSysConf.ModuleType[] {
            FSysConf.ModuleType.MODTYPE_AI10,
            FSysConf.ModuleType.MODTYPE_HIGHSPEED_AI,
            FSysConf.ModuleType.MODTYPE_EMR10,
            FSysConf.ModuleType.MODTYPE_L10,
            FSysConf.ModuleType.MODTYPE_4WIRE_RTD
    };

    /**
     * Modules offering the plain RTD input. The 4-wire module is listed here too, but on that
     * module getAvailableTypes removes UNV_RTD in favour of UNV_RTD4.
     */
    static FSysConf.ModuleType[] ModuleSetUnivRtd = new FSysConf.ModuleType[] {
        FSysConf.ModuleType.MODTYPE_AI10,
        FSysConf.ModuleType.MODTYPE_4WIRE_RTD,
        FSysConf.ModuleType.MODTYPE_HIGHSPEED_AI
    };

    /**
     * Only the 4-wire RTD module; used by UNV_RTD4 and by the resistance input UNV_OHM.
     */
    static FSysConf.ModuleType[] ModuleSetUnivRtd4 = new FSysConf.ModuleType[] {
            FSysConf.ModuleType.MODTYPE_4WIRE_RTD
    };

    /**
     * The current-input module, shared by every CUR_ constant.
     */
    static FSysConf.ModuleType[] ModuleSetMA = new FSysConf.ModuleType[] {
        FSysConf.ModuleType.MODTYPE_MA10
    };

    /**
     * Keys of the preferences on this page; getName returns the string given to each constant.
     */
    protected enum PrefKeys implements KeyName {
        CH_NAME_BEGIN("ch_name_begin"),
        CH_NAME_END("ch_name_end"),

        INPUT("input"),
        RANGE("range"),
        SPAN_LOWER("span_lower"),
        SPAN_UPPER("span_upper"),
        MATH("math"),

        RANGE_GROUP("range_group");

        /**
         * Every key except RANGE_GROUP, which names the container that the range-related
         * preferences are added to or removed from rather than an editable value.
         */
        public static EnumSet<PrefKeys> EditableKeys = EnumSet.of(
                CH_NAME_BEGIN, CH_NAME_END, INPUT, RANGE, MATH, SPAN_LOWER, SPAN_UPPER);

        /**
         * List-style preferences; doSetupPrefChangeCallbacks binds list callbacks and a
         * summary-sync callback to each of them.
         */
        public static EnumSet<PrefKeys> ListPrefKeys = EnumSet.of(
                CH_NAME_BEGIN, CH_NAME_END, INPUT, RANGE, MATH);

        /**
         * Text-entry span preferences, bound through bindEditTextPrefCbks.
         */
        public static EnumSet<PrefKeys> ETPrefKeys = EnumSet.of(
                SPAN_LOWER, SPAN_UPPER);

        /**
         * Preferences that adjustUIVisibilityForInputType moves in and out of RANGE_GROUP; a SKIP
         * input hides all four.
         */
        public static EnumSet<PrefKeys> RangeSubKeys = EnumSet.of(RANGE, MATH, SPAN_LOWER, SPAN_UPPER);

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
     * Input choices shown to the user. Each constant pairs a command-level input type from one of
     * two unrelated enums, a display string, the modules that offer it and the default range text
     * that getDefaultRange looks up. Two pairs share a command type (UNV_VOLT/UNV_VOLT_HIGHSPEED
     * and UNV_RTD/UNV_RTD4) and differ only in their module lists.
     */
    enum InputTypeInfo {
        UNV_VOLT(SRangeAI.InputType.VOLT, R.string.ai_input_volt, ModuleSetUniv, "2V"),
        UNV_VOLT_HIGHSPEED(SRangeAI.InputType.VOLT, R.string.ai_input_volt, ModuleSetVolt100, "2V"),
        UNV_GS(SRangeAI.InputType.GS, R.string.ai_input_gs, ModuleSetUniv, "1-5V"),
        UNV_TC(SRangeAI.InputType.TC, R.string.ai_input_tc, ModuleSetUniv, "K"),
        UNV_RTD(SRangeAI.InputType.RTD, R.string.ai_input_rtd, ModuleSetUnivRtd, "Pt100"),
        UNV_RTD4(SRangeAI.InputType.RTD, R.string.ai_input_rtd, ModuleSetUnivRtd4, "Pt100"),
        UNV_DI(SRangeAI.InputType.DI, R.string.ai_input_di, ModuleSetUniv, "Level"),
        UNV_OHM(SRangeAI.InputType.OHM, R.string.ai_input_ohm, ModuleSetUnivRtd4, "20ohm"),
        UNV_SKIP(SRangeAI.InputType.SKIP, R.string.ai_input_skip, ModuleSetUnivSkippable, ""),

        CUR_CURR(SRangeAICurrent.InputType.CURRENT, R.string.aicur_input_current, ModuleSetMA, "0-20mA"),
        CUR_GS(SRangeAICurrent.InputType.GS, R.string.aicur_input_gs, ModuleSetMA, "4-20mA"),
        CUR_SKIP(SRangeAICurrent.InputType.SKIP, R.string.aicur_input_skip, ModuleSetMA, ""),
        ;

        /**
         * Held as Object because it can be either an SRangeAI.InputType or an
         * SRangeAICurrent.InputType; every accessor tells them apart with instanceof.
         */
        private Object real;
        private int strId;
        private FSysConf.ModuleType[] compatibleModules;
        private String defaultRangeStr;

        InputTypeInfo(Object real, int strId, FSysConf.ModuleType[] compatibleModules, String defaultRangeStr) {
            this.real = real;
            this.strId = strId;
            this.compatibleModules = compatibleModules;
            this.defaultRangeStr = defaultRangeStr;
        }

        /**
         * Matches only when both values come from the same enum and are the same constant; for
         * example, SRangeAICurrent.InputType.GS against UNV_GS gives false because the enum
         * classes differ.
         */
        public boolean isFromCommandType(Object commandType) {

            if (commandType instanceof  SRangeAI.InputType && real instanceof  SRangeAI.InputType) {
                return ((SRangeAI.InputType)commandType) == ((SRangeAI.InputType)real);
            } else if (commandType instanceof  SRangeAICurrent.InputType && real instanceof  SRangeAICurrent.InputType) {
                return ((SRangeAICurrent.InputType)commandType) == ((SRangeAICurrent.InputType)real);
            }

            return false;
        }

        /**
         * Returns the first match in declaration order, so a shared command type resolves to the
         * earlier constant (VOLT gives UNV_VOLT, RTD gives UNV_RTD). Returns null when nothing
         * matches.
         */
        public static InputTypeInfo getInfoFromCommandType(Object commandType) {
            InputTypeInfo ret = null;
            for (InputTypeInfo value: values()) {
                if (value.isFromCommandType(commandType)) {
                    ret = value;
                    break;
                }
            }

            return ret;
        }

        /**
         * Refines the first match by module. On a high-speed module VOLT becomes
         * UNV_VOLT_HIGHSPEED, and on a 4-wire module RTD becomes UNV_RTD4. Other results pass
         * through unchanged, so the two flags never both apply.
         */
        public static InputTypeInfo getInfoFromCommandType(Object commandType, boolean isHighSpeed, boolean is4Wire) {
            InputTypeInfo ret = getInfoFromCommandType(commandType);

            if (isHighSpeed && ret == UNV_VOLT) {
                ret = UNV_VOLT_HIGHSPEED;
            } else if (is4Wire && ret == UNV_RTD) {
                ret = UNV_RTD4;
            }

            return ret;
        }

        /**
         * The command-level name of the input, used as the input key when RangeConstants.RangeInfo
         * lists or looks up ranges.
         */
        public String getInputRawText() {
            String inputRawText = "";
            if (real instanceof SRangeAI.InputType) {
                inputRawText = ((SRangeAI.InputType)real).getName();
            } else if (real instanceof SRangeAICurrent.InputType) {
                inputRawText = ((SRangeAICurrent.InputType)real).getName();
            }

            return inputRawText;
        }

        public String getDefaultRangeStr() {
            return defaultRangeStr;
        }

        public int getStrId() {
            return strId;
        }

        /**
         * True for the universal family, including UNV_SKIP, and false for the current family. It
         * is passed to RangeInfo lookups so they search the matching range table.
         */
        public boolean isVoltType() {
            return real instanceof SRangeAI.InputType;
        }

        /**
         * Linear membership test over the compatible module array.
         */
        public boolean isAvailableWith(FSysConf.ModuleType moduleType) {

            return Arrays.asList(compatibleModules).contains(moduleType);
        }

        /**
         * Collects the matching constants in declaration order, then removes the entry that a
         * module-specific one replaces. Example: a 4-wire RTD module first matches UNV_RTD,
         * UNV_RTD4, UNV_OHM and UNV_SKIP, and UNV_RTD is then removed. A high-speed module matches
         * both voltage entries and keeps only UNV_VOLT_HIGHSPEED.
         */
        public static List<InputTypeInfo> getAvailableTypes(FSysConf.ModuleType moduleType) {
            List<InputTypeInfo> inputTypes = new ArrayList<>();
            for (InputTypeInfo type: InputTypeInfo.values()) {
                if (type.isAvailableWith(moduleType)) {
                    inputTypes.add(type);
                }
            }

            if (inputTypes.contains(UNV_RTD4)) {
                inputTypes.remove(UNV_RTD);
            }

            if (inputTypes.contains(UNV_VOLT_HIGHSPEED)) {
                inputTypes.remove(UNV_VOLT);
            }

            return inputTypes;
        }

        /**
         * Display strings, built in the same order as getEntryValues so that entry i and value i
         * describe the same constant.
         */
        public static CharSequence[] getEntries(List<InputTypeInfo> infos, Context c) {
            List<String> strs = new ArrayList<>();
            for (InputTypeInfo info: infos) {
                String str = c.getResources().getString(info.getStrId());
                strs.add(str);
            }

            return strs.toArray(new CharSequence[strs.size()]);
        }

        /**
         * Values are the enum constant names, so callbacks can recover the constant with
         * InputTypeInfo.valueOf.
         */
        public static CharSequence[] getEntryValues(List<InputTypeInfo> infos) {
            List<String> strs = new ArrayList<>();
            for (InputTypeInfo info: infos) {
                strs.add(info.name());
            }

            return strs.toArray(new CharSequence[strs.size()]);
        }

    }

    /**
     * Math choices. Each has a display string, the command-level name stored in rawText, whether
     * it stays available without the log option, and the input types it applies to. OFF covers
     * every input except the two GS types, which are covered by SCALE. Because neither of these
     * needs the log option, the math list for any input is never empty.
     */
    enum MathInfo {
        OFF(R.string.ai_math_off, "Off", true, EnumSet.complementOf(EnumSet.of(InputTypeInfo.UNV_GS, InputTypeInfo.CUR_GS))),
        DELTA(R.string.ai_math_delta, "Delta", true, EnumSet.of(InputTypeInfo.UNV_VOLT, InputTypeInfo.UNV_VOLT_HIGHSPEED, InputTypeInfo.UNV_TC, InputTypeInfo.UNV_RTD, InputTypeInfo.UNV_DI, InputTypeInfo.UNV_RTD4, InputTypeInfo.CUR_CURR)),
        SCALE(R.string.ai_math_scaling, "Scale", true, EnumSet.of(InputTypeInfo.UNV_VOLT, InputTypeInfo.UNV_VOLT_HIGHSPEED, InputTypeInfo.UNV_GS, InputTypeInfo.UNV_TC, InputTypeInfo.UNV_RTD, InputTypeInfo.UNV_RTD4, InputTypeInfo.UNV_DI, InputTypeInfo.UNV_OHM, InputTypeInfo.CUR_CURR, InputTypeInfo.CUR_GS)),
        SQRT(R.string.ai_math_sqrt, "Sqrt", true, EnumSet.of(InputTypeInfo.UNV_VOLT, InputTypeInfo.UNV_VOLT_HIGHSPEED, InputTypeInfo.UNV_GS, InputTypeInfo.CUR_CURR, InputTypeInfo.CUR_GS)),
        LOG1(R.string.ai_math_log1, "LogT1", false, EnumSet.of(InputTypeInfo.UNV_VOLT, InputTypeInfo.UNV_VOLT_HIGHSPEED)),
        LOG2(R.string.ai_math_log2, "LogT2", false, EnumSet.of(InputTypeInfo.UNV_VOLT, InputTypeInfo.UNV_VOLT_HIGHSPEED)),
        LOG3(R.string.ai_math_log3, "LogT3", false, EnumSet.of(InputTypeInfo.UNV_VOLT, InputTypeInfo.UNV_VOLT_HIGHSPEED)),
        /**
         * Reuses OFF's display string but has an empty raw text. For skipped channels
         * setBaseChRangeSetting leaves the math text empty, so getElem resolves it to this
         * constant.
         */
        SKIP(R.string.ai_math_off,"" , true, EnumSet.of(InputTypeInfo.UNV_SKIP, InputTypeInfo.CUR_SKIP)),
        ;

        private boolean freeFromLogOption;
        private EnumSet<InputTypeInfo> targetInputTypeInfos;
        private int entryStrId;
        private String rawText;

        public boolean isForInputType(InputTypeInfo inputTypeInfo) {
            return this.targetInputTypeInfos.contains(inputTypeInfo);
        }

        /**
         * Constants marked free of the log option are always allowed; the LogT entries are allowed
         * only when the option is present.
         */
        public boolean isValidWhenLogOption(boolean logOptionValid) {
            return freeFromLogOption? true : logOptionValid;
        }

        MathInfo(int entryStrId, String value, boolean freeFromLogOption, EnumSet<InputTypeInfo> targetInputTypeInfos) {
            this.freeFromLogOption = freeFromLogOption;
            this.targetInputTypeInfos = targetInputTypeInfos;
            this.entryStrId = entryStrId;
            this.rawText = value;
        }

        public int getEntryStrId(){
            return entryStrId;
        }

        public String getValue() {
            return rawText;
        }

        /**
         * First constant whose raw text matches exactly and that is allowed under the option. For
         * example, "LogT1" with logOptionValid false finds nothing and returns null.
         */
        public static MathInfo getElem(String mathRawText, boolean logOptionValid) {
            MathInfo ret = null;
            for (MathInfo info: values()) {
                if (info.rawText.equals(mathRawText) && info.isValidWhenLogOption(logOptionValid)) {
                    ret = info;
                    break;
                }
            }

            return ret;
        }

        /**
         * Filters all constants in declaration order by input type and log option. Example: UNV_GS
         * yields SCALE and SQRT, since OFF excludes the GS types and DELTA and the LogT entries do
         * not list them.
         */
        public static List<MathInfo> getMathInfoList(InputTypeInfo inputType, boolean logOptionValid) {
            List<MathInfo> list = new ArrayList<>();
            for (MathInfo info: MathInfo.values()) {
                if (info.isForInputType(inputType) && info.isValidWhenLogOption(logOptionValid)) {
                    list.add(info);
                }
            }

            return list;
        }

        /**
         * Enum names in the same order as getEntryStrList, so the math list preference can map a
         * choice back through MathInfo.valueOf.
         */
        public static CharSequence[] getValueList(InputTypeInfo inputType, boolean logOptionValid){
            List<MathInfo> infoList = getMathInfoList(inputType, logOptionValid);
            List<String> list = new ArrayList<>();
            for (MathInfo info: infoList){
                list.add(info.name());
            }

            return ResourceUtils.getCharSequenceArrayFromStrList(list);
        }

        public static CharSequence[] getEntryStrList(InputTypeInfo inputTypeInfo, boolean logOptionValid, Context c) {
            List<MathInfo> infoList = getMathInfoList(inputTypeInfo, logOptionValid);
            List<Integer> list = new ArrayList<>();
            for (MathInfo info: infoList){
                list.add(info.getEntryStrId());
            }

            return ResourceUtils.getCharSequenceArrayFromIdList(c, list);
        }

        /**
         * The first allowed entry is the default: OFF for most inputs and SCALE for the GS inputs,
         * as traced in getMathInfoList.
         */
        public static MathInfo getDefaultMathType(InputTypeInfo inputTypeInfo, boolean logOptionValid){
            return getMathInfoList(inputTypeInfo, logOptionValid).get(0);
        }
    }

    /**
     * Carries everything read by the background request to onResponse and then to
     * onSettingResponse.
     */
    public static class SettingResponse implements Response {
        public List<SRangeAI.ChannelRangeSetting> aivSettings;
        public List<SRangeAICurrent.ChannelRangeSetting> aicSettings;
        public boolean celsius;
        public FSysConf.ModuleComposition moduleComposition;
    }

    /**
     * Read-only view of the current range for the span editors. The Limit values bound what a span
     * may hold, and the Initial values are what a span is reset to. String forms use the range's
     * decimal point, and the WithUnit forms append the range unit.
     */
    public interface RangeInfoHelper {
        String getLowerLimitStrWithUnit();
        String getLowerLimitStr();
        double getLowerLimitValue();
        String getLowerInitialStrWithUnit();
        String getLowerInitialStr();
        double getLowerInitialValue();
        String getSlightMovedValueStr(String valStr, boolean forUpper);
        String getUpperLimitStrWithUnit();
        String getUpperLimitStr();
        double getUpperLimitValue();
        String getUpperInitialStrWithUnit();
        String getUpperInitialStr();
        double getUpperInitialValue();
        String getLimitedStr(String valStr);
        String getLimitedStrWithUnit(String valStr);
        double getLimitedVal(String valStr);
        String getUnit();
        int getDecPoint();
        boolean isInRange(String valStr);
    }

    /**
     * Channel to preselect. The begin and end copies are overwritten after each send so the next
     * channel list restores the last selection.
     */
    String initialTargetChName;
    String initialTargetChNameBegin;
    String initialTargetChNameEnd;
    /**
     * Setting fields not shown on this page, taken from the begin channel by setupInvisibleSetting
     * and copied as the base of every command in getSendCommands.
     */
    protected SRangeAI.ChannelRangeSetting invisibleUnivSetting;
    protected SRangeAICurrent.ChannelRangeSetting invisibleMASetting;

    /**
     * Last-read settings keyed by channel id. A channel appears in only one of the maps, depending
     * on its family; chNames holds the ids of both.
     */
    Map<String, SRangeAI.ChannelRangeSetting> raiMap = new HashMap<>();
    Map<String, SRangeAICurrent.ChannelRangeSetting> raicMap = new HashMap<>();

    List<String> chNames = new ArrayList<>();

    /**
     * Maps channel names to module types; used to choose the inputs offered and to filter the
     * channels a command is sent to.
     */
    FSysConf.ModuleComposition moduleComposition;

    @Override
    protected int getFragmentId() {
        return R.xml.ai_range_config_pref;
    }

    public static CharSequence[] getRangeEntries(List<RangeConstants.RangeInfo> infos) {
        List<String> strs = new ArrayList<>();

        return strs.toArray(new CharSequence[strs.size()]);
    }


    List<MathInfo> getMathInfoList(InputTypeInfo inputTypeInfo, boolean logOptionValid){
        List<MathInfo> list = new ArrayList<>();
        for (MathInfo info: MathInfo.values()) {
            if (info.isForInputType(inputTypeInfo) && info.isValidWhenLogOption(logOptionValid)) {
                list.add(info);
            }
        }

        return list;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // All three targets start from the same "chName" extra, so both the begin and end
        // selectors first point at that one channel.
        Bundle bundle = getIntent().getExtras();
        initialTargetChName = bundle.getString("chName");
        initialTargetChNameBegin = bundle.getString("chName");
        initialTargetChNameEnd = bundle.getString("chName");
    }

    @Override
    public void onResponse(Response resp) {
        // Settings data is handled here; every other response type is left to the base activity.
        if (resp instanceof SettingResponse) {
            onSettingResponse((SettingResponse)resp);
        } else {
            super.onResponse(resp);
        }
    }

    @Override
    protected void buildPage() {
        super.buildPage();
    }

    @Override
    protected Request createSettingReceiveRequest() {
        // The response object is captured by both the runnable that fills it and getResponse that
        // returns it.
        final SettingResponse resp = new SettingResponse();
        return new Request(){

            @Override
            public Request.RunnableEx getRunnable() {
                return new Request.RunnableEx() {

                    @Override
                    public void run() throws Exception {
                        // Each processor goes through setupCommandProcessor before process is
                        // called, and each result is read from its processor right after the
                        // query.
                        SRangeAI sRangeAI = new SRangeAI();
                        setupCommandProcessor(sRangeAI);
                        sRangeAI.process("SRangeAI?");
                        resp.aivSettings = sRangeAI.getSettings();

                        SRangeAICurrent sRangeAICurrent = new SRangeAICurrent();
                        setupCommandProcessor(sRangeAICurrent);
                        sRangeAICurrent.process("SRangeAICurrent?");
                        resp.aicSettings = sRangeAICurrent.getSettings();

                        // Module layout, needed later to map channels to module types.
                        FSysConf fSysConf = new FSysConf();
                        setupCommandProcessor(fSysConf);
                        fSysConf.process("FSysConf");
                        resp.moduleComposition = fSysConf.getModuleComposition();

                        GeneralCommandProcessor gpAi = new GeneralCommandProcessor();
                        setupCommandProcessor(gpAi);
                        gpAi.process("SRangeAI?");

                        GeneralCommandProcessor gpAiCurrent = new GeneralCommandProcessor();
                        setupCommandProcessor(gpAiCurrent);
                        gpAiCurrent.process("SRangeAICurrent?");

                        STemp sTemp = new STemp();
                        setupCommandProcessor(sTemp);
                        // A failing temperature query is swallowed so the rest of the read still
                        // completes.
                        try {
                            sTemp.process("STemp?");
                        } catch (Exception e) {
                            // fall back to default temperature unit: C
                        }
                        // Celsius is chosen when the unit answered with an error response or
                        // reports C; any other unit gives false.
                        resp.celsius = sTemp.hasErrorResp() || sTemp.setting.tempUnit == STemp.TemperatureUnit.C;

                        List<String> lines = new ArrayList<>();
                        lines.addAll(gpAi.lines);
                        lines.addAll(gpAiCurrent.lines);
                    }
                };
            }


            @Override
            public Response getResponse() {
                return resp;
            }

        };
    }

    /**
     * Walks the numerically sorted channel ids and collects begin through end inclusive,
     * regardless of module. Example: ids 1 to 6 with begin 2 and end 4 give [2, 3, 4].
     * getSendCommands compares its size with the filtered list.
     */
    protected List<String> getSelectedChannels() {
        ListPrefWrapper begin = getListPrefWrapper(PrefKeys.CH_NAME_BEGIN);
        ListPrefWrapper end = getListPrefWrapper(PrefKeys.CH_NAME_END);

        String beginChId = begin.getValue();
        String endChId = end.getValue();

        List<String> selectedChIds = new ArrayList<>();
        boolean in = false;
        for (String chId: chNames) {
            if (chId.equals(beginChId)) {
                in = true;
            }

            if (in) {
                selectedChIds.add(chId);
            }

            if (chId.equals(endChId)) {
                in = false;
            }
        }

        return selectedChIds;
    }

    /**
     * Same walk as above, but keeps only channels whose module supports the input actually
     * applied. The input is first relaxed by range: a high-speed voltage input on any range other
     * than 100V is treated as UNV_VOLT, and a 4-wire RTD input on any range other than Pt1000 or
     * Pt500 as UNV_RTD. Example: with UNV_VOLT_HIGHSPEED on "2V", plain universal channels in the
     * span are kept too; on "100V" only high-speed channels remain.
     */
    protected List<String> getSelectedChannels(InputTypeInfo input) {
        ListPrefWrapper begin = getListPrefWrapper(PrefKeys.CH_NAME_BEGIN);
        ListPrefWrapper end = getListPrefWrapper(PrefKeys.CH_NAME_END);

        String beginChId = begin.getValue();
        String endChId = end.getValue();
        InputTypeInfo appliedInputType = input;

        RangeConstants.RangeInfo ri = getCurrentRangeInfo();

        String range = ri.getRange();
        if (input == InputTypeInfo.UNV_VOLT_HIGHSPEED && !range.equals("100V")){ // ranges other than 100V are treated as regular voltage input
            appliedInputType = InputTypeInfo.UNV_VOLT;
        }

        if (input == InputTypeInfo.UNV_RTD4 && !range.equals("Pt1000") && !range.equals("Pt500")) { // ranges other than Pt1000/Pt500 are treated as regular RTD input
            appliedInputType = InputTypeInfo.UNV_RTD;
        }

        List<String> selectedChIds = new ArrayList<>();
        boolean in = false;
        for (String chId: chNames) {
            if (chId.equals(beginChId)) {
                in = true;
            }

            if (in) {
                // Each channel's own module decides inclusion, so a span crossing modules can drop
                // channels.
                FSysConf.ModuleType moduleType = moduleComposition.getModuleTypeFromChName(chId);

                if (appliedInputType.isAvailableWith(moduleType)) {
                    selectedChIds.add(chId);
                }

            }

            if (chId.equals(endChId)) {
                in = false;
            }
        }

        return selectedChIds;
    }

    @Override
    protected int getConcatSliceLength() {
        return 1;
    }

    /**
     * Builds one command per eligible channel from the current preference values, starting from a
     * copy of the hidden setting. One setting object is reused and only chId changes, so
     * buildCommand must turn it into text before the next chId is written. The module of the begin
     * channel decides the high-speed and 4-wire refinement used for filtering.
     */
    @Override
    protected List<String> getSendCommands() {
        final ListPrefWrapper begin = getListPrefWrapper(PrefKeys.CH_NAME_BEGIN);
        final ListPrefWrapper end = getListPrefWrapper(PrefKeys.CH_NAME_END);
        final ListPrefWrapper mathLP = getListPrefWrapper(PrefKeys.MATH);
        final EditTextPrefWrapper lowerEt = getEditTextPrefWrapper(PrefKeys.SPAN_LOWER);
        final EditTextPrefWrapper upperEt = getEditTextPrefWrapper(PrefKeys.SPAN_UPPER);

        List<String> selectedChIdsOrig = getSelectedChannels();

        List<String> configCommands = new ArrayList<>();
        List<String> selectedChIds;

        RangeConstants.RangeInfo ri = getCurrentRangeInfo();
        // The selected range decides which command family is built: the universal SRangeAI branch
        // here, the current branch otherwise.
        if (ri.isForAiType(true)) {
            SRangeAI.ChannelRangeSetting setting = invisibleUnivSetting.copy();
            setting.chId = begin.getValue();

            // Input and range come from the range entry itself, and the math name goes through
            // MathInfo to reach the command-level name.
            setting.inputType = SRangeAI.InputType.getInputTypeByName(ri.getInput());
            setting.range = ri.getRange();
            setting.mathType = SRangeAI.MathType.getMathTypeByName(MathInfo.valueOf(mathLP.getValue()).getValue());
            // Span text is converted into the integer form that ChannelRangeSetting stores, using
            // the range's decimal point.
            setting.spanLower = decalcExpValue(lowerEt.getValue(), ri.getDecPoint());
            setting.spanUpper = decalcExpValue(upperEt.getValue(), ri.getDecPoint());

            FSysConf.ModuleType moduleType = moduleComposition.getModuleTypeFromChName(setting.chId);
            boolean isHighSpeed = moduleType == FSysConf.ModuleType.MODTYPE_HIGHSPEED_AI;
            boolean is4Wire = moduleType == FSysConf.ModuleType.MODTYPE_4WIRE_RTD;

            // Passing the refined InputTypeInfo lets getSelectedChannels apply the high-speed and
            // 4-wire module rules.
            selectedChIds = getSelectedChannels(InputTypeInfo.getInfoFromCommandType(setting.inputType, isHighSpeed, is4Wire));
            for (String chId : selectedChIds) {
                setting.chId = chId;
                configCommands.add(new SRangeAI().buildCommand(setting));
            }
        } else {
            SRangeAICurrent.ChannelRangeSetting setting =invisibleMASetting.copy();
            setting.chId = begin.getValue();

            setting.inputType = SRangeAICurrent.InputType.getInputTypeByName(ri.getInput());
            setting.rangeType = SRangeAICurrent.RangeType.getRangeTypeByName(ri.getRange());
            setting.mathType = SRangeAICurrent.MathType.getMathTypeByName(MathInfo.valueOf(mathLP.getValue()).getValue());
            setting.spanLower = decalcExpValue(lowerEt.getValue(), ri.getDecPoint());
            setting.spanUpper = decalcExpValue(upperEt.getValue(), ri.getDecPoint());

            // Current-family types have no duplicate constants, so no module refinement is needed
            // here.
            selectedChIds = getSelectedChannels(InputTypeInfo.getInfoFromCommandType(setting.inputType));
            for (String chId : selectedChIds) {
                setting.chId = chId;
                configCommands.add(new SRangeAICurrent().buildCommand(setting));
            }
        }

        // Fewer eligible channels than channels in the begin-end span means some were left out;
        // the base activity is told so through this flag.
        if (selectedChIdsOrig.size() > selectedChIds.size()) {
            setSendingItemsPartlySkipped(true);
        }

        // Remembered so setupChListOnSettingResp restores this begin/end pair on the next settings
        // response.
        initialTargetChNameBegin = begin.getValue();
        initialTargetChNameEnd = end.getValue();

        return configCommands;
    }

    /**
     * Maps, the channel list and the module layout are filled first because setting the begin
     * channel in setupChListOnSettingResp fires setBaseChRangeSetting, which reads them.
     */
    protected void onSettingResponse(SettingResponse resp) {
        setupUnitSettings(resp);
        setupChListOnSettingResp(resp);
        hideLoading();
        setPageState(AppBasicActivity.PageStatus.Running);
    }

    /**
     * Celsius is set before anything else because the RangeInfo lookups done later by the
     * callbacks take isCelsius().
     */
    protected void setupUnitSettings(SettingResponse resp) {
        setCelsius(resp.celsius);

        // Cleared before refilling so a repeated response does not duplicate channel ids.
        chNames.clear();
        raiMap.clear();
        raicMap.clear();

        for (SRangeAI.ChannelRangeSetting base: resp.aivSettings) {
            chNames.add(base.chId);
            raiMap.put(base.chId, base);
        }

        for (SRangeAICurrent.ChannelRangeSetting base: resp.aicSettings) {
            chNames.add(base.chId);
            raicMap.put(base.chId, base);
        }

        moduleComposition = resp.moduleComposition;
    }

    /**
     * Sorts ids as integers, so "10" follows "9" instead of "1". An id that is not a number makes
     * Integer.valueOf throw.
     */
    protected void setupChListOnSettingResp(SettingResponse resp) {
        // Sort chList
        Collections.sort(chNames, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                return Integer.valueOf(lhs).compareTo(Integer.valueOf(rhs));
            }
        });

        // One array serves as both entries and values, so the shown text and the stored value of a
        // channel are the same id.
        final CharSequence[] chNamesArray = chNames.toArray(new CharSequence[chNames.size()]);
        // Pairs each channel selector with the channel it should start on.
        class ChPrefWrap{
            public ListPrefWrapper pref;
            public String initialChName;
            public ChPrefWrap(ListPrefWrapper pref, String initialChName){
                this.pref = pref;
                this.initialChName = initialChName;
            }
        }

        final ChPrefWrap[] wraps = {
                new ChPrefWrap(getListPrefWrapper(PrefKeys.CH_NAME_BEGIN), initialTargetChNameBegin),
                new ChPrefWrap(getListPrefWrapper(PrefKeys.CH_NAME_END), initialTargetChNameEnd)
        };

        // The first pass fills both selectors without firing callbacks, so when callbacks do fire,
        // the range-order check already finds the other selector holding a value.
        for (ChPrefWrap w: wraps) {
            w.pref.setEntries(chNamesArray);
            w.pref.setEntryValues(chNamesArray);
            w.pref.setValueWithoutCallback(w.initialChName);
        }

        // The second pass fires the change callbacks; for the begin selector this runs the order
        // check and loads that channel through setBaseChRangeSetting.
        for (ChPrefWrap w: wraps) {
            w.pref.setValue(w.initialChName);
        }
    }

    @Override
    protected void doSetupPrefChangeCallbacks() {
        // Generic binding for every list and span preference comes first, then the page-specific
        // callbacks are registered per key.
        for (PrefKeys key: PrefKeys.ListPrefKeys) {
            bindListPrefCallbacks(key);
        }

        for (PrefKeys key :PrefKeys.ETPrefKeys) {
            bindEditTextPrefCbks(key);
        }

        // Begin channel: keep begin at or below end, then load the new begin channel's setting
        // into the editors.
        registerPrefChangeCbk(PrefKeys.CH_NAME_BEGIN, createRangeOrderCheckCallback(true));
        registerPrefChangeCbk(PrefKeys.CH_NAME_BEGIN, createBaseChChangedCallback());
        registerPrefChangeCbk(PrefKeys.CH_NAME_END, createRangeOrderCheckCallback(false));
        // Input and range changes each get the apply callback plus the handler that rebuilds the
        // dependent lists.
        registerPrefChangeCbk(PrefKeys.INPUT, createApplyCallback());
        registerPrefChangeCbk(PrefKeys.INPUT, createInputChangeCallback());
        registerPrefChangeCbk(PrefKeys.RANGE, createApplyCallback());
        registerPrefChangeCbk(PrefKeys.RANGE, createRangeChangeCallback());
        // Each span edit is clamped to its limits, kept from colliding with the other span, then
        // shown with its unit.
        registerPrefChangeCbk(PrefKeys.SPAN_LOWER, createSpanRangeLimitCallback(false));
        registerPrefChangeCbk(PrefKeys.SPAN_LOWER, createSpanCollisionAvoidingCallback(true));
        registerPrefChangeCbk(PrefKeys.SPAN_LOWER, createSpanSummarySyncCallback());
        registerPrefChangeCbk(PrefKeys.SPAN_UPPER, createSpanRangeLimitCallback(true));
        registerPrefChangeCbk(PrefKeys.SPAN_UPPER, createSpanCollisionAvoidingCallback(false));
        registerPrefChangeCbk(PrefKeys.SPAN_UPPER, createSpanSummarySyncCallback());
        registerPrefChangeCbk(PrefKeys.MATH, createApplyCallback());
        registerPrefChangeCbk(PrefKeys.MATH, createMathChangeCallback());


        // List summaries follow their selected entry.
        for (PrefKeys key: PrefKeys.ListPrefKeys) {
            registerPrefChangeCbk(key, createSummarySyncCallback());
        }

    }

    /**
     * basedOnBegin tells adjustChRangeOrder which selector changed, and so which one may need to
     * follow.
     */
    protected PrefChangeCbk createRangeOrderCheckCallback(final boolean basedOnBegin) {
        final AiRangeConfigActivity ref = this;
        return new PrefChangeCbk() {
            @Override
            public void exec(Preference preference, Object newValue) {
                ref.adjustChRangeOrder(basedOnBegin, newValue);
            }
        };
    }

    protected PrefChangeCbk createSpanSummarySyncCallback() {
        return new PrefChangeCbk() {
            @Override
            public void exec(Preference preference, Object newValue) {
                // Appends the current range unit to the entered number for the summary.
                String str = newValue + getCurrentRangeHelper().getUnit();
                syncPrefSummary(preference, str);
            }
        };
    }



    protected PrefChangeCbk createBaseChChangedCallback() {
        return new PrefChangeCbk() {
            @Override
            public void exec(Preference pref, Object newValue) {
                // The new value is the begin channel id chosen in the list.
                setBaseChRangeSetting((String)newValue);
            }
        };
    }

    /**
     * Visibility is set first; rebuilding the range list then selects a default range, and its
     * change callback resets math and spans. Finally the math list is rebuilt for the new input.
     */
    protected PrefChangeCbk createInputChangeCallback() {
        return new PrefChangeCbk() {
            @Override
            public void exec(Preference pref, Object newValue) {
                adjustUIVisibilityForInputType((String)newValue);
                adjustRangeForInputType((String)newValue);
                adjustMathForInputType((String) newValue);
            }
        };
    }



    /**
     * Math is reset before the spans because span limits depend on the chosen math (delta and log
     * change them).
     */
    protected PrefChangeCbk createRangeChangeCallback() {
        return new PrefChangeCbk() {
            @Override
            public void exec(Preference pref, Object newValue) {
                resetMathTypeForRangeType();
                adjustSpanForRangeType();
            }
        };
    }

    /**
     * Hidden scaling values are reset for the new math, then the spans are reset, since their
     * limits change with math.
     */
    protected PrefChangeCbk createMathChangeCallback() {
        return new PrefChangeCbk() {
            @Override
            public void exec(Preference pref, Object newValue) {
                resetMathScalingParamForMathType();
                adjustSpanForRangeType();
            }
        };
    }

    /**
     * forUpper picks which helper limits apply, which matters only for log math.
     */
    protected PrefChangeCbk createSpanRangeLimitCallback(final boolean forUpper) {
        return new PrefChangeCbk() {
            @Override
            public void exec(Preference pref, Object newValue) throws Exception {
                limitSpanValue(forUpper, (EditTextPreference)pref, (String)newValue);
            }
        };
    }

    /**
     * lowerChanged tells the collision logic which field was edited, so only the other field is
     * moved.
     */
    protected PrefChangeCbk createSpanCollisionAvoidingCallback(final boolean lowerChanged) {
        return new PrefChangeCbk() {
            @Override
            public void exec(Preference pref, Object newValue) {
                avoidSpanCollision(lowerChanged);
            }
        };
    }

    /**
     * Rebuilds the hidden current-family setting from a channel, keeping only the fields that mean
     * something for its input and math; the rest get defaults. Bias is zeroed for SKIP. Scaling
     * and decimal point are kept only for SCALE or SQRT, otherwise decPoint becomes 2 and scaling
     * 0 to 10000.
     */
    protected void setupInvisibleSetting(SRangeAICurrent.ChannelRangeSetting base) {
        SRangeAICurrent.ChannelRangeSetting invisible = new SRangeAICurrent.ChannelRangeSetting();
        invisibleMASetting = invisible;

        invisible.bias = (base.inputType == SRangeAICurrent.InputType.SKIP)? 0 : base.bias;
        invisible.refChId = base.refChId;

        boolean hasScaling = EnumSet.of(SRangeAICurrent.MathType.SCALE, SRangeAICurrent.MathType.SQRT).contains(base.mathType);
        invisible.decPoint = (hasScaling)? base.decPoint : 2;
        invisible.scalingLower = (hasScaling)? base.scalingLower : 0;
        invisible.scalingUpper = (hasScaling)?  base.scalingUpper : 10000;

        invisible.unit = base.unit;

        // Low-cut is kept only for GS input or for CURRENT with SQRT, and its action only when
        // math is SQRT. Example: GS with SCALE keeps low-cut on/off and point but resets the
        // action to ZERO.
        boolean mayHaveLowcut = base.inputType == SRangeAICurrent.InputType.GS ||
                (base.inputType == SRangeAICurrent.InputType.CURRENT && base.mathType == SRangeAICurrent.MathType.SQRT);

        boolean mayHaveLowcutAction = mayHaveLowcut && base.mathType == SRangeAICurrent.MathType.SQRT;

        invisible.lowcut = mayHaveLowcut? base.lowcut : false;
        invisible.lowcutPoint =  mayHaveLowcut? base.lowcutPoint : 0;
        invisible.lowcutActionType = mayHaveLowcutAction?  base.lowcutActionType : SRangeAICurrent.LowCutActionType.ZERO;
    }

    /**
     * Universal-family counterpart. Bias becomes "0" for DI and SKIP, and scaling is kept for
     * SCALE, SQRT and the three LogT math types. Log scale strings and unit are always copied.
     * Low-cut follows the same GS-or-VOLT-with-SQRT rule.
     */
    protected void setupInvisibleSetting(SRangeAI.ChannelRangeSetting base) {
        SRangeAI.ChannelRangeSetting invisible = new SRangeAI.ChannelRangeSetting();
        invisibleUnivSetting = invisible;

        invisible.bias = (base.inputType == SRangeAI.InputType.DI || base.inputType == SRangeAI.InputType.SKIP)?
                "0" : base.bias;
        invisible.refChId = base.refChId;

        EnumSet<SRangeAI.MathType> mathUseSimpleScaling = EnumSet.of(
                SRangeAI.MathType.SCALE,
                SRangeAI.MathType.SQRT,
                SRangeAI.MathType.LOGT1,
                SRangeAI.MathType.LOGT2,
                SRangeAI.MathType.LOGT3
        );

        boolean useScaling = mathUseSimpleScaling.contains(base.mathType);
        invisible.decPoint = (useScaling)? base.decPoint : 2;
        invisible.scalingLower = (useScaling)? base.scalingLower : 0;
        invisible.scalingUpper = (useScaling)?  base.scalingUpper : 10000;

        invisible.logScaleLowerStr =  base.logScaleLowerStr;
        invisible.logScaleUpperStr =  base.logScaleUpperStr;
        invisible.unit = base.unit;

        boolean mayHaveLowcut = base.inputType == SRangeAI.InputType.GS ||
                (base.inputType == SRangeAI.InputType.VOLT && base.mathType == SRangeAI.MathType.SQRT);

        boolean mayHaveLowcutAction = mayHaveLowcut && base.mathType == SRangeAI.MathType.SQRT;

        invisible.lowcut = mayHaveLowcut? base.lowcut : false;
        invisible.lowcutPoint =  mayHaveLowcut? base.lowcutPoint : 0;
        invisible.lowcutActionType = mayHaveLowcutAction?  base.lowcutActionType : SRangeAI.LowCutActionType.ZERO;
    }

    /**
     * Loads the chosen begin channel into the editors. The input list comes from the channel's
     * module. Setting the input first fires the input callbacks, which pick default range, math
     * and spans; the range, math and span values set afterwards replace those defaults with the
     * channel's own. A channel found in neither map leaves the editors untouched.
     */
    protected void setBaseChRangeSetting(String beginChName) {
        FSysConf.ModuleType moduleType = moduleComposition.getModuleTypeFromChName(beginChName);

        List<InputTypeInfo> inputTypes = InputTypeInfo.getAvailableTypes(moduleType);
        CharSequence[] entries = InputTypeInfo.getEntries(inputTypes, this);
        CharSequence[] entryValues = InputTypeInfo.getEntryValues(inputTypes);

        InputTypeInfo currentChInputType = null;
        String rangeRawText = "";
        String mathRawText = "";
        // For a SKIP channel these stay empty and zero, so the math lookup resolves to
        // MathInfo.SKIP.
        int spanLowerMan = 0;
        int spanUpperMan = 0;

        if (raiMap.containsKey(beginChName)) {
            SRangeAI.ChannelRangeSetting s = raiMap.get(beginChName);
            setupInvisibleSetting(s);

            currentChInputType = InputTypeInfo.getInfoFromCommandType(s.inputType,
                    moduleType == FSysConf.ModuleType.MODTYPE_HIGHSPEED_AI, moduleType == FSysConf.ModuleType.MODTYPE_4WIRE_RTD);

            if (s.inputType != SRangeAI.InputType.SKIP) {
                rangeRawText = s.range;
                mathRawText = s.mathType.getName();
                spanLowerMan = s.spanLower;
                spanUpperMan = s.spanUpper;
            }
        } else if (raicMap.containsKey(beginChName)) {
            SRangeAICurrent.ChannelRangeSetting s = raicMap.get(beginChName);
            setupInvisibleSetting(s);
            currentChInputType = InputTypeInfo.getInfoFromCommandType(s.inputType);
            if (s.inputType != SRangeAICurrent.InputType.SKIP) {
                rangeRawText = s.rangeType.getName();
                mathRawText = s.mathType.getName();
                spanLowerMan = s.spanLower;
                spanUpperMan = s.spanUpper;
            }
        }

        if (currentChInputType != null) {
            ListPrefWrapper inputLp = getListPrefWrapper(PrefKeys.INPUT);
            inputLp.setEntries(entries);
            inputLp.setEntryValues(entryValues);
            inputLp.setValue(currentChInputType.name());

            RangeConstants.RangeInfo rangeInfo = RangeConstants.RangeInfo.getElem(currentChInputType.getInputRawText(), rangeRawText, isCelsius(), currentChInputType.isVoltType());

            ListPrefWrapper rangeLp = getListPrefWrapper(PrefKeys.RANGE);
            rangeLp.setValue(rangeInfo.name());

            // MathType
            ListPrefWrapper mathLP = getListPrefWrapper(PrefKeys.MATH);
            // Registers the same name that resetMathScalingParamForMathType passes to
            // canStartCallback; that reset would otherwise replace the scaling values just copied
            // from the channel.
            addDoneCallbackInfo("resetMathScalingParamForMathType");
            mathLP.setEntryValues(MathInfo.getValueList(currentChInputType, hasLogOption()));
            mathLP.setEntries(MathInfo.getEntryStrList(currentChInputType, hasLogOption(), this));
            // The channel's stored math text is mapped back to its MathInfo constant under the
            // current log option.
            mathLP.setValue(MathInfo.getElem(mathRawText,hasLogOption()).name());

            EditTextPrefWrapper spanLower = getEditTextPrefWrapper(PrefKeys.SPAN_LOWER);
            EditTextPrefWrapper spanUpper = getEditTextPrefWrapper(PrefKeys.SPAN_UPPER);

            // Stored spans are integers and are shown using the decimal point of the channel's
            // range.
            spanLower.setValue(formatValueString(spanLowerMan, rangeInfo.getDecPoint()));
            spanUpper.setValue(formatValueString(spanUpperMan, rangeInfo.getDecPoint()));

        }
    }

    /**
     * Rebuilds the range list for a new input. The high-speed and 4-wire flags narrow the ranges
     * RangeInfo returns. Entries are display texts and values are enum names. Selecting the
     * input's default range fires the range callbacks.
     */
    protected void adjustRangeForInputType(String newValue) {
        List<String> rangeEntryList = new ArrayList<>();
        List<String> rangeEntryValueList = new ArrayList<>();
        List<Integer> rangeEntryIndexList = new ArrayList<>();

        InputTypeInfo inputTypeInfo = InputTypeInfo.valueOf(newValue);

        boolean isHighSpeed = inputTypeInfo == InputTypeInfo.UNV_VOLT_HIGHSPEED;
        boolean is4Wire = inputTypeInfo == InputTypeInfo.UNV_RTD4;

        for (RangeConstants.RangeInfo info: RangeConstants.RangeInfo.getRangeInfoList(inputTypeInfo.getInputRawText(), isCelsius(), inputTypeInfo.isVoltType(), is4Wire, isHighSpeed)){
            rangeEntryValueList.add(info.name());
            rangeEntryList.add(info.getRangeForDisplay());
        }

        ListPrefWrapper rangeLp = getListPrefWrapper(PrefKeys.RANGE);
        CharSequence[] rangeEntries = rangeEntryList.toArray(new CharSequence[rangeEntryList.size()]);
        CharSequence[] rangeEntryValues = rangeEntryValueList.toArray(new CharSequence[rangeEntryValueList.size()]);

        rangeLp.setEntries(rangeEntries);
        rangeLp.setEntryValues(rangeEntryValues);

        rangeLp.setValue(getDefaultRange(inputTypeInfo).name());
    }

    /**
     * The range preference stores a RangeInfo enum name, so valueOf recovers the constant.
     */
    protected RangeConstants.RangeInfo getCurrentRangeInfo() {
        ListPrefWrapper rangeLP = getListPrefWrapper(PrefKeys.RANGE);
        String rangeStr = rangeLP.getValue();
        return RangeConstants.RangeInfo.valueOf(rangeStr);
    }

    protected RangeInfoHelper getCurrentRangeHelper() {
        return getCurrentRangeHelper(true);
    }

    /**
     * Snapshots the range, its decimal point and the math in use when called; a later change of
     * range or math needs a fresh helper. Delta math makes the limits symmetric around zero, log
     * math offsets the two sides by one step, and any other math uses the range's own bounds and
     * initial values.
     */
    protected RangeInfoHelper getCurrentRangeHelper(final boolean forSpanUpper) {
        final RangeConstants.RangeInfo info = getCurrentRangeInfo();
        final int decpos = info.getDecPoint();

        final MathInfo math = MathInfo.valueOf(getListPrefWrapper(PrefKeys.MATH).getValue());
        final boolean mathDelta = (math == MathInfo.DELTA);
        final boolean mathLog = (math == MathInfo.LOG1 || math == MathInfo.LOG2 || math == MathInfo.LOG3);

        return new RangeInfoHelper() {
            String formatValStr(int man) {
                return formatValueString(man, decpos);
            }

            double calcExpVal(int man) {
                return calcExpValue(man, decpos);
            }

            // Converts a decimal value to integer steps. Example: 1.25 with decpos 2 gives
            // round(125.0) = 125.
            int decalcExpVal(double expVal, int decpos) {
                return (int)(Math.round(Math.pow(10.0, decpos) * expVal));
            }

            // Delta limits are plus or minus the width of the range. Example: raw bounds 0 and
            // 2000 give a lower limit of -2000 and an upper limit of 2000.
            int getLimitValueForDelta(boolean isUpper) {
                return (isUpper? 1 : -1) * (info.getUpper() - info.getLower());
            }

            // Under log math the lower span tops out one step below the range upper, while the
            // upper span may reach it. Example: raw upper 5000 gives 4999 for the lower field and
            // 5000 for the upper.
            int getRawUpperForLog(boolean forSpanUpper) {
                return (forSpanUpper)
                        ? info.getUpper()
                        : info.getUpper() -1;
            }

            // Mirror of the upper case: the upper span starts one step above the range lower, so
            // the two spans can never be equal.
            int getRawLowerForLog(boolean forSpanUpper) {
                return (forSpanUpper)
                        ? info.getLower() + 1
                        : info.getLower();
            }

            int getRawUpper() {
                return mathDelta? getLimitValueForDelta(true) :
                        mathLog? getRawUpperForLog(forSpanUpper) : info.getUpper();
            }

            int getRawLower() {
                return mathDelta? getLimitValueForDelta(false) :
                        mathLog? getRawLowerForLog(forSpanUpper) : info.getLower();
            }

            // For delta the initial values are the limits themselves; otherwise the range's own
            // initial values are used.
            int getRawInitialUpper() {
                return mathDelta? getRawUpper() : info.getInitialUpper();
            }

            int getRawInitialLower() {
                return mathDelta? getRawLower() : info.getInitialLower();
            }

            // Moves a value by one step of its last decimal digit. Example: "1.25" with decpos 2
            // becomes 125 steps, plus one is 126, formatted back with two decimals.
            public String getSlightMovedValueStr(String valStr, boolean towardUpper) {
                int man = decalcExpVal(Double.parseDouble(valStr), decpos);
                int step = (towardUpper)? 1 : -1;

                return formatValStr(man + step);
            }

            public double getUpperLimitValue(){
                return calcExpVal(getRawUpper());
            }

            public String getUpperLimitStrWithUnit(){
                return getUpperLimitStr() + info.getUnit();
            }

            public String getUpperLimitStr(){
                return formatValStr(getRawUpper());
            }

            public double getUpperInitialValue() {
                return calcExpVal(getRawInitialUpper());
            }

            public String getUpperInitialStrWithUnit() {
                return getUpperInitialStr() + info.getUnit();
            }

            public String getUpperInitialStr() {
                return formatValStr(getRawInitialUpper());
            }

            public double getLowerLimitValue(){
                return calcExpVal(getRawLower());
            }

            public String getLowerLimitStrWithUnit(){
                return getLowerLimitStr() + info.getUnit();
            }

            public String getLowerLimitStr(){
                return formatValStr(getRawLower());
            }

            public double getLowerInitialValue() {
                return calcExpVal(getRawInitialLower());
            }

            public String getLowerInitialStrWithUnit() {
                return getLowerInitialStr() + info.getUnit();
            }

            public String getLowerInitialStr() {
                return formatValStr(getRawInitialLower());
            }

            public String getUnit() {
                return info.getUnit();
            }

            public int getDecPoint() {
                return info.getDecPoint();
            }

            // Clamps to the limit strings when outside, otherwise reformats to the range's decimal
            // point. Example: with limits 0 to 20, "25" returns the upper limit string.
            // Non-numeric text makes Double.valueOf throw.
            public String getLimitedStr(String valStr) {
                double val = Double.valueOf(valStr), lower = getLowerLimitValue(), upper = getUpperLimitValue();
                String limitedStr = "";

                if (val < lower) {
                    limitedStr =  getLowerLimitStr();
                } else if (val > upper) {
                    limitedStr =  getUpperLimitStr();
                } else {
                    limitedStr =  normalizeValueString(val, getDecPoint());
                }

                return limitedStr;
            }

            // Both bounds are inclusive.
            public boolean isInRange(String valStr) {
                double val = Double.valueOf(valStr);
                double lower = getLowerLimitValue();
                double upper = getUpperLimitValue();

                return (lower <= val && val <= upper);
            }

            public String getLimitedStrWithUnit(String valStr) {
                return getLimitedStr(valStr) + getUnit();
            }

            public double getLimitedVal(String valStr) {
                return Double.valueOf(getLimitedStr(valStr));
            }
        };
    }

    /**
     * Resets both span editors for the current range and math. Each editor uses a helper built for
     * its own side, since log limits differ by side. The first pass sets initial values without
     * callbacks, along with input type, a limit message and a range check. The second pass sets
     * the same values with callbacks, so clamping and collision checks see both fields already
     * updated.
     */
    protected void adjustSpanForRangeType() {
        final EditTextPrefWrapper[] prefs = {
                getEditTextPrefWrapper(PrefKeys.SPAN_LOWER),
                getEditTextPrefWrapper(PrefKeys.SPAN_UPPER)
        };

        for (int i = 0; i < prefs.length; i++) {
            RangeInfoHelper helper = getCurrentRangeHelper(i == 1);
            final String[] initialValues = {helper.getLowerInitialStr(), helper.getUpperInitialStr()};
            final String[] limitStrs = {helper.getLowerLimitStr(), helper.getUpperLimitStr()};

            // Message reads as the available-range text, then "lower/upper" limits and the unit.
            final String dialogMessage = String.format("%s %s/%s %s", getString(R.string.range_value_available_range), limitStrs[0], limitStrs[1], helper.getUnit());

            EditTextPrefWrapper pref = prefs[i];
            pref.setValueWithoutCallback(initialValues[i]);
            pref.setInputType(SPAN_EDIT_TEXT_INPUT_TYPE);
            pref.setSelectAllOnFocus(true);
            pref.setDialogMessage(dialogMessage);
            pref.setRangeCheck(helper.getLowerLimitValue(), helper.getUpperLimitValue(), R.string.msg_out_out_range);
        }

        for (int i = 0; i < prefs.length; i++) {
            RangeInfoHelper helper = getCurrentRangeHelper(i == 1);

            String[] initialValues = {helper.getLowerInitialStr(), helper.getUpperInitialStr()};
            EditTextPrefWrapper pref = prefs[i];
            pref.setValue(initialValues[i]);
        }
    }

    /**
     * Rebuilds the math list for the input and selects its default, which fires the math change
     * callbacks.
     */
    protected void adjustMathForInputType(String newInputStr) {
        InputTypeInfo inputType = InputTypeInfo.valueOf(newInputStr);

        ListPrefWrapper mathLP = getListPrefWrapper(PrefKeys.MATH);
        mathLP.setEntryValues(MathInfo.getValueList(inputType, hasLogOption()));
        mathLP.setEntries(MathInfo.getEntryStrList(inputType,hasLogOption(), this));

        MathInfo defaultMath = MathInfo.getDefaultMathType(inputType, hasLogOption());
        mathLP.setValue(defaultMath.name());
    }


    /**
     * Math choices depend only on input, so a range change falls back to the input's default math.
     */
    protected void resetMathTypeForRangeType() {
        ListPrefWrapper inputLP = getListPrefWrapper(PrefKeys.INPUT);
        adjustMathForInputType(inputLP.getValue());
    }

    /**
     * Resets the hidden scaling for the chosen math: log math gets log scale strings 1.00E+000 to
     * 1.00E+015, and any other math gets scaling 0 to 10000. Both set the decimal point to 2. It
     * is skipped once when setBaseChRangeSetting has registered the done marker.
     */
    protected void resetMathScalingParamForMathType() {
        if (!canStartCallback("resetMathScalingParamForMathType")) {
            return;
        }

        ListPrefWrapper mathLP = getListPrefWrapper(PrefKeys.MATH);
        MathInfo mi = MathInfo.valueOf(mathLP.getValue());

        if (mi == MathInfo.LOG1 || mi == MathInfo.LOG2 || mi == MathInfo.LOG3) {
            invisibleUnivSetting.logScaleLowerStr = "1.00E+000";
            invisibleUnivSetting.logScaleUpperStr = "1.00E+015";
            invisibleUnivSetting.decPoint = 2;
        } else {
            invisibleUnivSetting.scalingLower = 0;
            invisibleUnivSetting.scalingUpper = 10000;
            invisibleUnivSetting.decPoint = 2;
        }
    }

    protected void adjustUIVisibilityForInputType(String newInputStr) {
        if (!canStartCallback("adjustUIVisibilityForInputType")) {
            return;
        }

        InputTypeInfo inputTypeInfo = InputTypeInfo.valueOf(newInputStr);
        // Only the two SKIP inputs hide range, math and span.
        boolean subPrefVisible = !EnumSet.of(InputTypeInfo.UNV_SKIP, InputTypeInfo.CUR_SKIP).contains(inputTypeInfo);

        for (PrefKeys key: PrefKeys.RangeSubKeys) {
            if (subPrefVisible) {
                addPref(key, PrefKeys.RANGE_GROUP);
            } else {
                removePref(key, PrefKeys.RANGE_GROUP);
            }
        }
    }

    /**
     * Log math requires lower strictly below upper; other math only forbids equal spans.
     */
    protected void avoidSpanCollision(boolean lowerChanged) {

        if (!canStartCallback("avoidSpanCollision")) {
            return;
        }

        MathInfo math = MathInfo.valueOf(getListPrefWrapper(PrefKeys.MATH).getValue());
        boolean mathLog = (math == MathInfo.LOG1 || math == MathInfo.LOG2 || math == MathInfo.LOG3);

        if (mathLog) {
            solveReversedSpan(lowerChanged);
        } else {
            avoidSpanCollisionNormal(lowerChanged);
        }
    }

    /**
     * If lower is not below upper, the field that was not edited is moved one step past the edited
     * one. Example with two decimals: lower set to "3.00" while upper is "2.00" makes upper
     * "3.01". The helper is used only for its decimal point.
     */
    protected void solveReversedSpan(boolean lowerChanged) {
        EditTextPrefWrapper lowerEt = getEditTextPrefWrapper(PrefKeys.SPAN_LOWER);
        EditTextPrefWrapper upperEt = getEditTextPrefWrapper(PrefKeys.SPAN_UPPER);
        double lower = Double.valueOf(lowerEt.getValue());
        double upper = Double.valueOf(upperEt.getValue());
        if (lower < upper) {
            return;
        } else {
            RangeInfoHelper helper = getCurrentRangeHelper(true);
            EditTextPrefWrapper changed, sub;
            changed = lowerChanged? lowerEt : upperEt;
            sub = lowerChanged? upperEt : lowerEt;

            String slightMovedStr = helper.getSlightMovedValueStr(changed.getValue(), lowerChanged);
            sub.setValue(slightMovedStr);
        }
    }

    /**
     * Acts only when both span texts are identical. The other field then jumps to the far limit:
     * upper to the upper limit when lower was edited, lower to the lower limit when upper was
     * edited. If it already sits at that limit, it goes to the opposite limit instead. Example
     * with limits 0.00 to 20.00: lower set to "20.00" while upper is "20.00" moves upper to
     * "0.00".
     */
    protected void avoidSpanCollisionNormal(boolean lowerChanged) {
        EditTextPrefWrapper lowerEt = getEditTextPrefWrapper(PrefKeys.SPAN_LOWER);
        EditTextPrefWrapper upperEt = getEditTextPrefWrapper(PrefKeys.SPAN_UPPER);

        if (!lowerEt.getValue().equals(upperEt.getValue())) {
            return;
        } else {
            RangeInfoHelper helper = getCurrentRangeHelper(true);
            EditTextPrefWrapper sub = lowerChanged? upperEt : lowerEt;
            String firstDest = lowerChanged? helper.getUpperLimitStr() : helper.getLowerLimitStr();
            String initial = lowerChanged? helper.getLowerLimitStr() : helper.getUpperLimitStr();
            boolean limitCollided = sub.getValue().equals(firstDest);
            sub.setValue(limitCollided? initial : firstDest);
        }
    }

    /**
     * Writes the clamped text straight into the preference, then hands it to
     * reserveEditTextPrefUpdate.
     */
    protected void limitSpanValue(boolean forUpper, EditTextPreference pref, String newValue) throws Exception {
        RangeInfoHelper helper = getCurrentRangeHelper(forUpper);
        String valueStr = helper.getLimitedStr(newValue);
        pref.setText(valueStr);
        reserveEditTextPrefUpdate(pref, valueStr);
    }

    /**
     * Looks up the input's default range text, for example "K" for thermocouple and "4-20mA" for
     * current GS, under the current temperature unit.
     */
    RangeConstants.RangeInfo getDefaultRange(InputTypeInfo inputTypeInfo) {
        return RangeConstants.RangeInfo.getElem(
                inputTypeInfo.getInputRawText(),
                inputTypeInfo.getDefaultRangeStr(),
                isCelsius(),
                inputTypeInfo.isVoltType()
        );
    }

    /**
     * Keeps begin numerically at or below end by dragging the other selector along. Example: begin
     * 3 and end 5, with begin set to 7: (7 - 5) * 1 = 2 > 0, so end becomes 7. With end set to 2:
     * (2 - 3) * -1 = 1 > 0, so begin becomes 2. Ids are parsed as integers, as in the channel
     * sort.
     */
    protected void adjustChRangeOrder(boolean basedOnBegin, Object newValueObj) {
        if (! (canStartCallback("adjustChRangeOrder") && newValueObj instanceof  String)) {
            return;
        }


        String newValueStr = (String)newValueObj;
        int chNoNew = Integer.valueOf(newValueStr);
        ListPrefWrapper begin = getListPrefWrapper(PrefKeys.CH_NAME_BEGIN);
        ListPrefWrapper end = getListPrefWrapper(PrefKeys.CH_NAME_END);

        ListPrefWrapper main = basedOnBegin? begin : end ;
        ListPrefWrapper sub = basedOnBegin? end : begin ;

        int chNoSub = Integer.valueOf(sub.getValue());
        if ((chNoNew - chNoSub) * (basedOnBegin? 1 : -1)  > 0) {
            sub.setValue(newValueStr);
        }

        // The changed selector is set explicitly after the other one has followed.
        main.setValue(newValueStr);
    }
}
