/*
 * Edits up to four alarm levels for a range of analog input channels and sends them to the unit as
 * SAlarm commands. Loading takes two requests that share one SettingResponse. The first reads
 * voltage ranges, current ranges, alarms and the temperature unit, then setupUnitSettings indexes
 * them by channel. The second asks the unit to compute alarm ranges for every log-scaled voltage
 * channel, and only then is the channel list filled. The begin channel decides which alarm types
 * are offered, each value's range, format, checkers and dialog text, and whether exponent or
 * linear entry is used. getSendCommands walks the chosen channel span and emits four commands per
 * channel, one for each level.
 */
package com.selrato.gm.mobiletool;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.text.InputType;
import android.text.method.NumberKeyListener;

import com.selrato.gstar.app.CheckableEditTextPrefence;
import com.selrato.gstar.app.CheckableEditTextPrefence.Checker;
import com.selrato.gstar.app.Request;
import com.selrato.gstar.app.Response;
import com.selrato.gstar.command.FCalLogAlmRng;
import com.selrato.gstar.command.RangeConstants;
import com.selrato.gstar.command.SAlarm;
import com.selrato.gstar.command.SRangeAI;
import com.selrato.gstar.command.SRangeAICurrent;
import com.selrato.gstar.command.STemp;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AiAlarmConfigActivity extends AbstractConfigActivity {
    /**
     * Each constant pairs an SAlarm command type with its label resource and two flags that
     * decide, per channel math type, whether the type is offered.
     */
    enum AlarmType {
        ALARM_TYPE_H(SAlarm.AlarmType.H, R.string.alm_type_h, false, true),
        ALARM_TYPE_L(SAlarm.AlarmType.L, R.string.alm_type_l, false, true),
        ALARM_TYPE_RH(SAlarm.AlarmType.RH, R.string.alm_type_rh, false, false),
        ALARM_TYPE_RL(SAlarm.AlarmType.RL, R.string.alm_type_rl, false, false),
        ALARM_TYPE_TH(SAlarm.AlarmType.TH, R.string.alm_type_th, false, true),
        ALARM_TYPE_TL(SAlarm.AlarmType.TL, R.string.alm_type_tl, false, true),
        ALARM_TYPE_DH(SAlarm.AlarmType.DH, R.string.alm_type_dh, true, false),
        ALARM_TYPE_DL(SAlarm.AlarmType.DL, R.string.alm_type_dl, true, false);

        /**
         * Each of the eight constants is in exactly one of these three sets, and getValueInfo
         * picks the value range from that set membership.
         */
        public static EnumSet<AlarmType> HlAlarms = EnumSet.of(ALARM_TYPE_H, ALARM_TYPE_L, ALARM_TYPE_TH, ALARM_TYPE_TL);
        public static EnumSet<AlarmType> RateAlarms = EnumSet.of(ALARM_TYPE_RH, ALARM_TYPE_RL);
        public static EnumSet<AlarmType> DeltaAlarms = EnumSet.of(ALARM_TYPE_DH, ALARM_TYPE_DL);

        /**
         * When true, the type is offered only on channels whose math is DELTA.
         */
        boolean needsDelta;
        /**
         * When false, the type is hidden on LOGT1, LOGT2 and LOGT3 channels.
         */
        boolean selectableOnLog;
        SAlarm.AlarmType commandType;
        int strId;

        private AlarmType(SAlarm.AlarmType commandType, int strId, boolean needsDelta, boolean selectableOnLog) {
            this.commandType = commandType;
            this.strId = strId;
            this.needsDelta = needsDelta;
            this.selectableOnLog = selectableOnLog;
        }

        /**
         * Keeps declaration order. A DELTA channel gets all eight types, a log channel gets only
         * H, L, TH and TL, and any other math gets the six types that do not need delta.
         */
        public static List<AlarmType> getAvailableTypes(SRangeAI.MathType math) {
            List<AlarmType> types = new ArrayList<>();
            for (AlarmType type : AlarmType.values()) {
                if (type.isSelectable(math)) {
                    types.add(type);
                }
            }
            return types;
        }

        private boolean isSelectable(SRangeAI.MathType math) {

            // For example, DH on SCALE math has needsDelta set while math is not DELTA, so it is
            // unselectable. RH on LOGT2 has selectableOnLog false, so it is also unselectable.
            boolean unselectable =
                (!isDelta(math) && needsDelta)
                || (isLog(math) && !selectableOnLog)
                ;

            return unselectable ? false : true;
        }

        private static boolean isDelta(SRangeAI.MathType math) {
            return math == SRangeAI.MathType.DELTA;
        }

        private static boolean isLog(SRangeAI.MathType math) {
            // Math values counted as log scaling. isLogFormatCh and isSelectable both depend on
            // this set.
            return EnumSet.of(SRangeAI.MathType.LOGT1, SRangeAI.MathType.LOGT2, SRangeAI.MathType.LOGT3).contains(math);
        }

        /**
         * Returns null for command types that no constant carries, such as SAlarm.AlarmType.OFF.
         * setBaseChRangeSetting relies on that null to spot a level with no alarm.
         */
        public static AlarmType getElemFromCommandType(SAlarm.AlarmType commandType) {
            for (AlarmType type : values()) {
                if (type.commandType == commandType) {
                    return type;
                }
            }

            return null;
        }
    }

    /**
     * A value range kept as integers with decpos implied decimal digits, plus an exponent per
     * bound when expStyle is set. For example, lower -50 with decpos 1 stands for -5.0.
     */
    static class ValueRangeInfo {
        public String unit = "";
        public int lower;
        public int upper;
        public int decpos;
        /**
         * These stay 0 unless the exponent constructor runs. With a zero exponent, evalExp(x, 0)
         * leaves linear limits unchanged.
         */
        public int expLower;
        public int expUpper;
        public boolean expStyle;
        /**
         * Exponent-form bound strings exactly as the unit returned them. The log checkers parse
         * them directly with Double.parseDouble.
         */
        public String lowerValueExpStr;
        public String upperValueExpStr;

        public ValueRangeInfo(int lower, int upper, int docpos) {
            this.lower = lower;
            this.upper = upper;
            this.decpos = docpos;
        }

        /**
         * The only constructor that sets expStyle. getFromCalculatedRange uses it for log
         * channels.
         */
        public ValueRangeInfo(int lower, int upper, int docpos, int expLower, int expUpper, String unit, String lowerValueExpStr, String upperValueExpStr) {
            this.lower = lower;
            this.upper = upper;
            this.decpos = docpos;
            this.expLower = expLower;
            this.expUpper = expUpper;
            this.expStyle = true;
            this.unit = unit;
            this.lowerValueExpStr = lowerValueExpStr;
            this.upperValueExpStr = upperValueExpStr;
        }

        public ValueRangeInfo(int lower, int upper, int docpos, String unit) {
            this.lower = lower;
            this.upper = upper;
            this.decpos = docpos;
            this.unit = unit;
        }

        public static ValueRangeInfo getFromRange(RangeConstants.RangeInfo r) {
            return new ValueRangeInfo(r.getLower(), r.getUpper(), r.getDecPoint(), r.getUnit());
        }

        /**
         * Widens the channel's scaling span by the given percentages, then clamps both ends to
         * min..max. Works for both voltage and current channel settings.
         */
        public static ValueRangeInfo getFromExpandedScale(Object rangeSetting, int lowerPercent, int upperPercent, int min, int max) {
            int scaleLower;
            int scaleUpper;
            int decPos;
            String unit;

            // Anything that is not a voltage channel setting is cast to the current-module
            // setting, so callers must pass one of those two types.
            if (rangeSetting instanceof SRangeAI.ChannelRangeSetting) {
                SRangeAI.ChannelRangeSetting cs = (SRangeAI.ChannelRangeSetting) rangeSetting;
                scaleLower = cs.scalingLower;
                scaleUpper = cs.scalingUpper;
                decPos = cs.decPoint;
                unit = cs.unit;
            } else {
                SRangeAICurrent.ChannelRangeSetting cs = (SRangeAICurrent.ChannelRangeSetting) rangeSetting;
                scaleLower = cs.scalingLower;
                scaleUpper = cs.scalingUpper;
                decPos = cs.decPoint;
                unit = cs.unit;
            }

            // The int cast truncates toward zero. With scaling 0..999, -5% gives -49.95, which
            // becomes -49, and 105% gives 1048.95, which becomes 1048.
            int lower = (int) getPercentValueForSpan(lowerPercent, scaleLower, scaleUpper);
            int upper = (int) getPercentValueForSpan(upperPercent, scaleLower, scaleUpper);

            lower = valLimit(lower, min, max);
            upper = valLimit(upper, min, max);

            return new ValueRangeInfo(lower, upper, decPos, unit);
        }

        /**
         * Mantissa digits and exponents come from the unit's computed bound strings. The decimal
         * position and unit come from the channel's own range setting, not from those strings.
         */
        public static ValueRangeInfo getFromCalculatedRange(FCalLogAlmRng.Setting calcedSetting, SRangeAI.ChannelRangeSetting rangeSetting) {
            int manLower = getManIntFromExpValueString(calcedSetting.lowerStr);
            int manUpper = getManIntFromExpValueString(calcedSetting.upperStr);

            int manDecPos = rangeSetting.decPoint;
            int expLower = getExpFromExpValueString(calcedSetting.lowerStr);
            int expUpper = getExpFromExpValueString(calcedSetting.upperStr);
            return new ValueRangeInfo(manLower, manUpper, manDecPos, expLower, expUpper, rangeSetting.unit, calcedSetting.lowerStr, calcedSetting.upperStr);
        }

        /**
         * Returns the mantissa digits of an exp value string with the period removed,
         * or 1 when the string has no "E".
         *   ex. "1.234E1" => 1234
         */
        public static int getManIntFromExpValueString(String expStr) {
            int manInt = 1;
            Pattern p = Pattern.compile("^([^E]+)E");
            Matcher m = p.matcher(expStr);
            if (m.find()) {
                // The sign is kept, so "-2.50E-03" yields -250.
                manInt = Integer.parseInt(m.group(1).replaceAll("\\.", ""));
            }
            return manInt;
        }

        /**
         * Returns the integer after the first "E" with any plus signs removed, or 0 when there is
         * none. For example, "1.234E+01" gives 1 and "5.0E-03" gives -3.
         */
        public static int getExpFromExpValueString(String expStr) {
            int expInt = 0;
            Pattern p = Pattern.compile("^[^E]+E([^E]+)");
            Matcher m = p.matcher(expStr);
            if (m.find()) {
                expInt = Integer.parseInt(m.group(1).replaceAll("\\+", ""));
            }
            return expInt;
        }

        /**
         * The lower bound is fixed at 1 and the upper is the width of the range. For example, a
         * range of -1000..1000 gives 1..2000 at the same decpos.
         */
        public static ValueRangeInfo getPositiveFullRange(RangeConstants.RangeInfo r) {
            return new ValueRangeInfo(1, r.getUpper() - r.getLower(), r.getDecPoint(), r.getUnit());
        }

        public static ValueRangeInfo getPositiveFullRangeWithLimit(Object chRangeSetting, int min, int max) {
            int scaleLower;
            int scaleUpper;
            int decPos;
            String unit;

            if (chRangeSetting instanceof SRangeAI.ChannelRangeSetting) {
                SRangeAI.ChannelRangeSetting cs = (SRangeAI.ChannelRangeSetting) chRangeSetting;
                scaleLower = cs.scalingLower;
                scaleUpper = cs.scalingUpper;
                decPos = cs.decPoint;
                unit = cs.unit;
            } else {
                SRangeAICurrent.ChannelRangeSetting cs = (SRangeAICurrent.ChannelRangeSetting) chRangeSetting;
                scaleLower = cs.scalingLower;
                scaleUpper = cs.scalingUpper;
                decPos = cs.decPoint;
                unit = cs.unit;
            }
            // Uses the absolute width, so a reversed scaling of 500..-500 still yields 1000,
            // clamped into 1..999999.
            return new ValueRangeInfo(1, valLimit(Math.abs(scaleUpper - scaleLower), 1, 999999), decPos, unit);
        }
    }

    /**
     * The bounds are checked against the int-truncated input, but the value returned inside the
     * bounds is the input with its fraction kept.
     */
    static double limitMinMax(double input, double min, double max) {
        return (int) input < min ? min : (int) input > max ? max : input;
    }

    /**
     * Inclusive clamp. For example, 1050 with bounds -999999..999999 comes back unchanged, and 0
     * with bounds 1..999999 becomes 1.
     */
    static int valLimit(int input, int min, int max) {
        return input < min ? min : input > max ? max : input;
    }

    /**
     * Never returns the input itself, only one of three replacement values. For example, 5 within
     * 0..10 yields replaceDefault.
     */
    static double valLimitMap(double input, int min, int max, int replaceMin, int replaceMax, int replaceDefault) {
        return input < min ? replaceMin : input > max ? replaceMax : replaceDefault;
    }

    /**
     * Scales by a power of ten. For example, evalExp(123, -2) is 1.23, which turns implied-decimal
     * integers into real values.
     */
    static double evalExp(double man, double exp) {
        return man * Math.pow(10, exp);
    }

    /**
     * Linear interpolation across the span. For example, 105 percent of 0..1000 is 1.05 * 1000 + 0
     * = 1050.
     */
    static double getPercentValueForSpan(double percent, double min, double max) {
        double diff = max - min;
        return percent / 100 * diff + min;
    }

    /**
     * Truncates after scaling. For example, 0.29 at decpos 2 gives 28, because 0.29 * 100 in
     * double is slightly below 29.
     */
    static int getFloatRemovedInt(double value, int decpos) {
        return (int) (value * Math.pow(10, decpos));
    }

    /**
     * Rounds to the nearest integer after scaling, which avoids the truncation drift shown in
     * getFloatRemovedInt.
     */
    static int getFloatRemovedRoundedInt(double value, int decpos) {
        return (int) Math.round(value * Math.pow(10, decpos));
    }

    /**
     * Everything read from the unit. The first request fills the lists and the temperature flag,
     * and the second request fills logRangeMap.
     */
    public static class ConcernedSettings {
        public List<SRangeAI.ChannelRangeSetting> aivSettings;
        public List<SRangeAICurrent.ChannelRangeSetting> aicSettings;
        public List<SAlarm.Setting> alarmSettings;
        public boolean celsius;
        /**
         * Keyed by channel id. It holds entries only for voltage channels whose math is log
         * scaling.
         */
        public Map<String, FCalLogAlmRng.Setting> logRangeMap = new HashMap<>();
    }

    /**
     * Preference keys for the screen. The four-element arrays are parallel and indexed by level,
     * so level i refers to alarm number i + 1 on the unit.
     */
    protected enum PrefKeys implements KeyName {
        ALARM_TYPE_1("alarm_type_1"),
        ALARM_TYPE_2("alarm_type_2"),
        ALARM_TYPE_3("alarm_type_3"),
        ALARM_TYPE_4("alarm_type_4"),

        ALARM_USE_1("alarm_use_1"),
        ALARM_USE_2("alarm_use_2"),
        ALARM_USE_3("alarm_use_3"),
        ALARM_USE_4("alarm_use_4"),

        ALARM_VALUE_1("alarm_value_1"),
        ALARM_VALUE_2("alarm_value_2"),
        ALARM_VALUE_3("alarm_value_3"),
        ALARM_VALUE_4("alarm_value_4"),

        CATEGORY_LEVEL_1("category_level_1"),
        CATEGORY_LEVEL_2("category_level_2"),
        CATEGORY_LEVEL_3("category_level_3"),
        CATEGORY_LEVEL_4("category_level_4"),

        CH_NAME_BEGIN("ch_name_begin"),
        CH_NAME_END("ch_name_end"),
        ;

        /**
         * The value fields get edit-text callbacks, while the channel and type selectors get list
         * callbacks and summary sync.
         */
        public static EnumSet<PrefKeys> EditTextKeys = EnumSet.of(
            ALARM_VALUE_1, ALARM_VALUE_2, ALARM_VALUE_3, ALARM_VALUE_4
        );
        public static EnumSet<PrefKeys> ListPrefKeys = EnumSet.of(
            CH_NAME_BEGIN, CH_NAME_END,
            ALARM_TYPE_1, ALARM_TYPE_2, ALARM_TYPE_3, ALARM_TYPE_4
        );

        public static PrefKeys[] UsePrefKeys = { ALARM_USE_1, ALARM_USE_2, ALARM_USE_3, ALARM_USE_4 };
        public static PrefKeys[] TypePrefKeys = { ALARM_TYPE_1, ALARM_TYPE_2, ALARM_TYPE_3, ALARM_TYPE_4 };
        public static PrefKeys[] ValuePrefKeys = { ALARM_VALUE_1, ALARM_VALUE_2, ALARM_VALUE_3, ALARM_VALUE_4 };
        public static PrefKeys[] CategPrefKeys = { CATEGORY_LEVEL_1, CATEGORY_LEVEL_2, CATEGORY_LEVEL_3, CATEGORY_LEVEL_4 };
        String keyName;
        private PrefKeys(String keyName) { this.keyName = keyName; }
        public String getName() { return keyName; }
    }

    /**
     * Channel ids from both module kinds, in natural String order from the TreeSet built in
     * setupUnitSettings.
     */
    List<String> chIds = new ArrayList<String>();
    /**
     * The selection to restore when the channel lists are filled. getSendCommands updates both
     * fields to the span it just sent.
     */
    String initialTargetChNameBegin;
    String initialTargetChNameEnd;
    /**
     * Set on the first response and set again on the second. Both times it holds the same
     * ConcernedSettings object.
     */
    ConcernedSettings settingsOnUnit;
    Map<String, SRangeAI.ChannelRangeSetting> aivRangeMap = new HashMap<>();
    Map<String, SRangeAICurrent.ChannelRangeSetting> aicRangeMap = new HashMap<>();
    /**
     * Per channel, an array of four alarm settings indexed by alarmNo - 1. A channel with no
     * reported alarms has no entry.
     */
    Map<String, SAlarm.Setting[]> alarmSettingMap = new HashMap<>();

    /**
     * Number of exponent digits passed to every exponent-string formatter and normalizer here.
     */
    static final int NUM_EXP_DIGITS = 3;

    @Override
    protected int getFragmentId() {
        return R.xml.ai_alarm_config_pref;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        // Begin and end both start on the channel passed in, so the first span covers a single
        // channel.
        initialTargetChNameBegin= bundle.getString("chName");
        initialTargetChNameEnd = bundle.getString("chName");
    }

    @Override
    protected Request createSettingReceiveRequest() {
        // Created outside the runnable so that getResponse hands back the very object that run
        // filled.
        final SettingResponse resp = new SettingResponse();

        return new Request() {
            @Override
            public RunnableEx getRunnable() {
                return new RunnableEx() {
                    @Override
                    public void run() throws Exception {
                        // The voltage, current and alarm queries run in order, and an exception
                        // from any of them leaves run and skips the queries after it.
                        SRangeAI srangeai = new SRangeAI();
                        setupCommandProcessor(srangeai);
                        srangeai.process("SRangeAI?");
                        resp.settings.aivSettings = srangeai.getSettings();

                        SRangeAICurrent srangeaicur = new SRangeAICurrent();
                        setupCommandProcessor(srangeaicur);
                        srangeaicur.process("SRangeAICurrent?");
                        resp.settings.aicSettings = srangeaicur.getSettings();

                        SAlarm salarm = new SAlarm();
                        setupCommandProcessor(salarm);
                        salarm.process("SAlarmio?");
                        resp.settings.alarmSettings = salarm.getAlarmSettings();

                        STemp stemp = new STemp();
                        setupCommandProcessor(stemp);
                        // A failure of the temperature query is swallowed so that loading still
                        // completes.
                        try {
                            stemp.process("STemp?");
                        } catch (Exception e) {
                        }
                        // Celsius is assumed whenever the unit answered with an error, otherwise
                        // it follows the reported unit.
                        resp.settings.celsius = (stemp.hasErrorResp() || stemp.setting.tempUnit == STemp.TemperatureUnit.C);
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
     * The second load step reuses the first response object, so its results land in the same
     * ConcernedSettings.
     */
    protected Request createAdditionalSettingReceiveRequest(final SettingResponse resp) {
        return new Request() {
            @Override
            public RunnableEx getRunnable() {
                return new RunnableEx() {
                    @Override
                    public void run() throws Exception {
                        for (SRangeAI.ChannelRangeSetting s : resp.settings.aivSettings) {
                            // check CH which is on a range for log scaling
                            EnumSet<SRangeAI.MathType> logs = EnumSet.of(SRangeAI.MathType.LOGT1, SRangeAI.MathType.LOGT2, SRangeAI.MathType.LOGT3);
                            if (logs.contains(s.mathType)) {
                                // getRangeInfo reads aivRangeMap and aicRangeMap, which
                                // setupUnitSettings fills before this request is posted.
                                int spanDecPoint = getRangeInfo(s.chId).getDecPoint();
                                // Locale.US keeps the %f fields using a period as the decimal
                                // separator whatever the device locale is.
                                String cmd = String.format(Locale.US, "FCalLogAlmRng,%d,%d,%d,%d,%f,%f,%s",
                                    spanDecPoint, s.spanLower, s.spanUpper, s.decPoint, s.sclLowerDouble, s.sclUpperDouble, s.mathType.name()
                                );
                                FCalLogAlmRng fc = new FCalLogAlmRng();
                                setupCommandProcessor(fc);
                                fc.process(cmd);
                                resp.settings.logRangeMap.put(s.chId, fc.getSetting());
                            }
                        }
                        // Marks this response so that onSettingResponse takes its second branch
                        // when it comes back.
                        resp.additionalChecked = true;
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
    protected int getConcatSliceLength() { return 1; }

    /**
     * Collects the span from the begin channel to the end channel and builds four SAlarm commands
     * per target channel from the four level settings.
     */
    @Override
    protected List<String> getSendCommands() {
        final String beginCh = getListPrefWrapper(PrefKeys.CH_NAME_BEGIN).getValue();
        final String endCh = getListPrefWrapper(PrefKeys.CH_NAME_END).getValue();
        // The begin channel's format decides the whole batch. Channels of the other format are
        // left out rather than converted.
        final boolean beginChLogFormat = isLogFormatCh(beginCh);
        boolean omittedDifferentValueTypeCh = false;
        List<String> targetChIds = new ArrayList<String>();
        boolean inChRange = false;
        // Walks chIds in order, starting at beginCh and stopping after endCh. If endCh is never
        // seen, the walk runs to the end of the list.
        for (String chId : chIds) {
            if (chId.equals(beginCh)) {
                inChRange = true;
            }

            if (inChRange) {
                if (!isSkipCh(chId)) {
                    if (isLogFormatCh(chId) == beginChLogFormat) {
                        targetChIds.add(chId);
                    } else {
                        omittedDifferentValueTypeCh = true;
                    }
                }
            }

            if (chId.equals(endCh)) {
                break;
            }
        }
        // Tells the base class that some channels in the span were left out because their value
        // format differs.
        setSendingItemsPartlySkipped(omittedDifferentValueTypeCh);
        boolean[] onOffs = new boolean[4];
        AlarmType[] types = new AlarmType[4];
        String[] values = new String[4];
        // Reads type and value only for enabled levels, so types[i] and values[i] stay null for
        // levels that are off.
        for (int i = 0; i < 4; i++) {
            onOffs[i] = getTwoStatePrefWrapper(PrefKeys.UsePrefKeys[i]).isChecked();
            if (onOffs[i]) {
                // The list entry values are AlarmType names set in setBaseChRangeSetting, so
                // valueOf maps them straight back.
                types[i] = AlarmType.valueOf(getListPrefWrapper(PrefKeys.TypePrefKeys[i]).getValue());
                values[i] = getEditTextPrefWrapper(PrefKeys.ValuePrefKeys[i]).getValue();
            }
        }

        List<String> configCommands = new ArrayList<>();
        // Each target channel always gets four commands, and disabled levels are sent with type
        // OFF.
        for (String chId : targetChIds) {
            for (int i = 0; i < 4; i++) {
                SAlarm.Setting s = new SAlarm.Setting();
                s.chId = chId;
                s.alarmNo = i+1;

                if (!onOffs[i]) {
                    s.type = SAlarm.AlarmType.OFF;
                } else {
                    s.type = types[i].commandType;
                    s.setExpStyle(beginChLogFormat);
                    if (beginChLogFormat) {
                        // Log channels send the normalized exponent text as it is, with no integer
                        // scaling.
                        s.expValueStr = values[i];
                    } else {
                        ValueRangeInfo info = getValueInfo(chId, types[i]);
                        // The entered text is scaled to an integer and rounded. For example,
                        // "0.29" with decpos 2 gives 29.
                        s.value = getFloatRemovedRoundedInt(Double.parseDouble(values[i]), info.decpos);
                    }

                    // Detection and output settings are copied from the begin channel's current
                    // alarm at the same level, so that channel is the template for the whole span.
                    SAlarm.Setting beginChSetting = alarmSettingMap.get(beginCh)[i];
                    if (beginChSetting.type == SAlarm.AlarmType.OFF) {
                        // When the template level is off, detecting is enabled and output is
                        // turned off.
                        s.detecting = true;
                        s.output = SAlarm.OutputType.OFF;
                    } else {
                        // use setting values on begin ch.
                        s.detecting = beginChSetting.detecting;
                        s.output = beginChSetting.output;
                        s.outputDest = beginChSetting.outputDest;
                    }
                }

                configCommands.add(new SAlarm().buildCommand(s));
            }
        }

        // Remembers the sent span so that a later reload of the channel lists selects the same
        // channels again.
        initialTargetChNameBegin = beginCh;
        initialTargetChNameEnd = endCh;

        return configCommands;
    }

    @Override
    public void onResponse(Response resp) {
        // Setting responses are handled here, and every other response goes to the base class.
        if (resp instanceof SettingResponse) {
            onSettingResponse((SettingResponse) resp);
        } else {
            super.onResponse(resp);
        }
    }

    /**
     * First pass: store the settings, index them, and ask for the log ranges. Second pass: fill
     * the channel lists and switch the page to running.
     */
    private void onSettingResponse(SettingResponse resp) {
        if (!resp.additionalChecked) {
            settingsOnUnit = resp.settings;
            setupUnitSettings();
            // Posted only after setupUnitSettings, because the follow-up request reads the channel
            // maps.
            postRequest(createAdditionalSettingReceiveRequest(resp));
        } else {
            // Filling the lists sets the begin value. If that fires the base-channel callback, the
            // log ranges it needs are already in the shared settings.
            setupChListOnSettingResp();

            settingsOnUnit = resp.settings;

            hideLoading();
            setPageState(PageStatus.Running);
        }
    }

    @Override
    protected void onOperationStatusChanged(boolean oldRec, boolean newRec, boolean oldCalc, boolean newCalc) {
    }

    @Override
    protected void onOperationStatusReceived(boolean rec, boolean calc) {
        // Operation-status changes are acted on only while the base class allows configuration
        // changes.
        if (isConfigChangePermitted()) {
            updateForOperationStatusChange(true, false);
        }
    }

    /**
     * Fills both channel selectors with the same ids as entries and values, then restores the
     * remembered span.
     */
    private void setupChListOnSettingResp() {
        class ChPrefWrap {
            public ListPrefWrapper pref;
            public String initialChName;

            public ChPrefWrap(ListPrefWrapper pref, String initialChName) {
                this.pref = pref;
                this.initialChName = initialChName;
            }
        }

        ChPrefWrap[] wraps = {
            new ChPrefWrap(getListPrefWrapper(PrefKeys.CH_NAME_BEGIN), initialTargetChNameBegin),
            new ChPrefWrap(getListPrefWrapper(PrefKeys.CH_NAME_END), initialTargetChNameEnd),
        };

        for (ChPrefWrap w : wraps) {
            w.pref.setEntriesAndValues(chIds, chIds);
            w.pref.setValue(w.initialChName);
        }
    }

    @Override
    protected void doSetupPrefChangeCallbacks() {
        for (PrefKeys key : PrefKeys.UsePrefKeys) {
            bindTwoStatePrefCallbacks(key);
        }
        for (PrefKeys key : PrefKeys.EditTextKeys) {
            bindEditTextPrefCbks(key);
        }
        for (PrefKeys key : PrefKeys.ListPrefKeys) {
            bindListPrefCallbacks(key);
        }

        // The begin selector first keeps begin at or before end, then reloads the levels from the
        // new base channel.
        registerPrefChangeCbk(PrefKeys.CH_NAME_BEGIN, createRangeOrderCheckCallback(true));
        registerPrefChangeCbk(PrefKeys.CH_NAME_BEGIN, createBaseChChangedCallback());
        registerPrefChangeCbk(PrefKeys.CH_NAME_END, createRangeOrderCheckCallback(false));

        // Per level: the switch shows or hides that level's fields, the type selector resets the
        // value, and the value field is normalized and then summarized with its unit.
        for (int i = 0; i < 4; i++) {
            registerPrefChangeCbk(PrefKeys.UsePrefKeys[i], createUseChangeCallback(i));
            registerPrefChangeCbk(PrefKeys.TypePrefKeys[i], createApplyCallback());
            registerPrefChangeCbk(PrefKeys.TypePrefKeys[i], createTypeChangeCallback(i));
            registerPrefChangeCbk(PrefKeys.ValuePrefKeys[i], createNormalizeValueStringCallback(i));
            registerPrefChangeCbk(PrefKeys.ValuePrefKeys[i], createValueSummaryWithUnitSyncCallback(i));
        }

        // Keeps the summary of each channel and type selector in step with its selected value.
        for (PrefKeys key : PrefKeys.ListPrefKeys) {
            registerPrefChangeCbk(key, createSummarySyncCallback());
        }
    }


    private PrefChangeCbk createUseChangeCallback(final int level) {
        final AiAlarmConfigActivity activity = this;
        return new PrefChangeCbk() {
            @Override
            public void exec(Preference preference, Object newValue) {
                // The new value of a two-state preference arrives boxed as a Boolean and is
                // unboxed here.
                boolean use = (boolean) newValue;
                activity.setLevelVisibility(level, use);
            }
        };
    }

    private PrefChangeCbk createTypeChangeCallback(final int level) {
        final AiAlarmConfigActivity activity = this;
        return new PrefChangeCbk() {
            @Override
            public void exec(Preference preference, Object newValue) {
                // Changing the type replaces the value with that type's initial value, so any
                // earlier entry at this level is dropped.
                activity.adjustValueForAlarmType(level, AlarmType.valueOf((String) newValue));
            }
        };
    }

    private PrefChangeCbk createNormalizeValueStringCallback(final int level) {
        return new PrefChangeCbk() {
            @Override
            public void exec(final Preference pref, Object newValueObj) throws Exception {
                // Ranges and format always come from the begin channel, even when the span covers
                // more channels.
                final String chId = getTargetChBegin();
                ListPrefWrapper typeLp = getListPrefWrapper(PrefKeys.TypePrefKeys[level]);
                AlarmType alarmType = AlarmType.valueOf(typeLp.getValue());
                ValueRangeInfo info = getValueInfo(chId, alarmType);
                String normalizedValueString;
                if (isLogFormatCh(chId)) {
                    normalizedValueString = getNormalizedExpValueString((String) newValueObj, info.decpos, NUM_EXP_DIGITS);
                } else {
                    // Builds a format string such as "%.2f" for decpos 2, so "3.1" is stored as
                    // "3.10".
                    String format = String.format(Locale.US, "%%.%df", info.decpos);
                    normalizedValueString = String.format(Locale.US, format, Double.parseDouble((String) newValueObj));
                }

                EditTextPreference etp = (EditTextPreference) pref;
                etp.setText(normalizedValueString);
                // Updates the preference directly and also reserves the same text, so the
                // normalized string replaces the raw entry.
                reserveEditTextPrefUpdate(etp, normalizedValueString);
            }
        };
    }

    private PrefChangeCbk createValueSummaryWithUnitSyncCallback(final int level) {
        return new PrefChangeCbk() {
            @Override
            public void exec(Preference pref, Object newValueObj) throws Exception {
                final String chId = getTargetChBegin();
                ListPrefWrapper typeLp = getListPrefWrapper(PrefKeys.TypePrefKeys[level]);
                AlarmType alarmType = AlarmType.valueOf(typeLp.getValue());
                ValueRangeInfo info = getValueInfo(chId, alarmType);
                // The summary shows the value followed by the channel unit, for example "12.50 V".
                pref.setSummary(String.format("%s %s", newValueObj, info.unit));
            }
        };
    }

    protected String getTargetChBegin() {
        return getListPrefWrapper(PrefKeys.CH_NAME_BEGIN).getValue();
    }

    protected String getTargetChEnd() {
        return getListPrefWrapper(PrefKeys.CH_NAME_END).getValue();
    }

    /**
     * Returns null only for a null type, since each constant belongs to one of the three sets.
     */
    ValueRangeInfo getValueInfo(String chId, AlarmType alarmtype) {
        if (AlarmType.HlAlarms.contains(alarmtype)) {
            return getValueInfoHlAlarm(chId, alarmtype);
        } else if (AlarmType.RateAlarms.contains(alarmtype)) {
            return getValueInfoRateAlarm(chId, alarmtype);
        } else if (AlarmType.DeltaAlarms.contains(alarmtype)) {
            return getValueInfoDeltaAlarm(chId, alarmtype);

        }

        return null;
    }

    interface ExpRangeValueHelper {
        public double getDouble();
        public String getLowerFormattedValueString();
        public String format(double manDouble, int decpos, int exp);
    }

    interface AlarmValueHelper {
        /**
         * Signed decimal number input. The log helper also adds a key listener so that exponent
         * characters can be typed.
         */
        int valueEditPrefInputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED;
        public String getInitialValue();
        public List<Checker> getCheckers();
        public void setupValueEditPref(EditTextPrefWrapper valuePref);
        public String getDialogMessage();
    }

    /**
     * Log channels take exponent text and every other channel takes plain decimal text.
     */
    AlarmValueHelper getAlarmValueHelper(String chId, AlarmType alarmType) {
        if (isLogFormatCh(chId)) {
            return getAlarmValueHelperForLog(chId, alarmType);
        } else {
            return getAlarmValueHelperForLinear(chId, alarmType);
        }
    }

    /**
     * Only voltage channels can be log-scaled, so a current channel always reports false.
     */
    boolean isLogFormatCh(String chId) {
        boolean mathLog = false;
        if (aivRangeMap.containsKey(chId)) {
            SRangeAI.ChannelRangeSetting cs = aivRangeMap.get(chId);
            mathLog = AlarmType.isLog(cs.mathType);
        }
        return mathLog;
    }

    AlarmValueHelper getAlarmValueHelperForLog(String chId, AlarmType alarmType) {
        final ValueRangeInfo info = getValueInfo(chId, alarmType);

        return new AlarmValueHelper() {

            public String getInitialValue() {
                // The mantissa 10^decpos at exponent 0 reads as 1.0, so the default value is 1
                // unless that lies outside the unit's computed range.
                String initialValueStr = formatExpValueString((int) Math.pow(10, info.decpos), info.decpos, 0, NUM_EXP_DIGITS);
                double initialValue = Double.parseDouble(initialValueStr);
                // Turns a bound back into a real number. For example, lower 100, decpos 2 and
                // exponent -3 give 1.00 * 10^-3 = 0.001.
                double lowerLimit = evalExp(evalExp(info.lower, -info.decpos), info.expLower);
                double upperLimit = evalExp(evalExp(info.upper, -info.decpos), info.expUpper);
                if (initialValue < lowerLimit) {
                    initialValueStr = formatExpValueString(info.lower, info.decpos, info.expLower, NUM_EXP_DIGITS);
                } else if (initialValue > upperLimit) {
                    initialValueStr = formatExpValueString(info.upper, info.decpos, info.expUpper, NUM_EXP_DIGITS);
                }

                return initialValueStr;
            }

            public List<Checker> getCheckers() {
                List<Checker> checkers = new ArrayList<>();

                // The format check comes first, and the range check compares parsed doubles
                // against the bound strings the unit computed.
                checkers.add(LogStringFormatChecker);
                checkers.add(createValueRangeChecker(
                    Double.parseDouble(info.lowerValueExpStr),
                    Double.parseDouble(info.upperValueExpStr),
                    R.string.msg_out_out_range
                ));

                return checkers;
            }

            public void setupValueEditPref(EditTextPrefWrapper pref) {
                pref.setInputType(AlarmValueHelper.valueEditPrefInputType);
                // Only uppercase E is accepted for the exponent marker.
                pref.setKeyListener(new NumberKeyListener() {
                    @Override
                    protected char[] getAcceptedChars() {
                        // 1-9, 0, -, +, ., ,, E
                        return new char[]{'1','2','3','4','5','6','7','8','9','0','+','-','.',',','E'};
                    }

                    public int getInputType() {
                        return AlarmValueHelper.valueEditPrefInputType;
                    }
                });
            }

            public String getDialogMessage() {
                String lowerLimit = formatExpValueString(info.lower, info.decpos, info.expLower, NUM_EXP_DIGITS);
                String upperLimit = formatExpValueString(info.upper, info.decpos, info.expUpper, NUM_EXP_DIGITS);
                return String.format("%s %s/%s %s", getString(R.string.range_value_available_range), lowerLimit, upperLimit, info.unit);
            }
        };
    }

    AlarmValueHelper getAlarmValueHelperForLinear(String chId, AlarmType alarmType) {
        final ValueRangeInfo info = getValueInfo(chId, alarmType);
        final boolean alarmTypeDelta = AlarmType.DeltaAlarms.contains(alarmType);

        return new AlarmValueHelper() {
            public String getInitialValue() {
                // Zero is the default. A rate range starts at 1, so its default becomes that lower
                // bound, for example 0.1 at decpos 1.
                String initialValueStr = formatValueString(0, info.decpos);
                double initialValue = 0;
                double lowerLimit = evalExp(getRawLower(), -info.decpos);
                double upperLimit = evalExp(getRawUpper(), -info.decpos);
                if (initialValue < lowerLimit) {
                    initialValueStr = formatValueString(getRawLower(), info.decpos);
                } else if (initialValue > upperLimit) {
                    initialValueStr = formatValueString(getRawUpper(), info.decpos);
                }

                return initialValueStr;
            }

            public void setupValueEditPref(EditTextPrefWrapper pref) {
                pref.setInputType(AlarmValueHelper.valueEditPrefInputType);
            }

            // Delta types use a range symmetric around zero, and other types use the info bounds
            // directly.
            private int getRawLower() {
                return alarmTypeDelta ? getLimitValueForDelta(false) : info.lower;
            }

            private int getRawUpper() {
                return alarmTypeDelta ? getLimitValueForDelta(true) : info.upper;
            }

            // delta alarms accept +/- the full span width
            private int getLimitValueForDelta(boolean isUpper) {
                // For example, lower -200 and upper 800 give limits of -1000 and 1000 before
                // decimal scaling.
                return (isUpper ? 1 : -1) * (info.upper - info.lower);
            }

            public List<Checker> getCheckers() {
                // For linear info the exponents are 0, so the outer evalExp leaves the limit
                // unchanged. Lower 1 at decpos 1 gives 0.1.
                double lowerLimit = evalExp(evalExp(getRawLower(), -info.decpos), info.expLower);
                double upperLimit = evalExp(evalExp(getRawUpper(), -info.decpos), info.expUpper);

                List<Checker> checkers = new ArrayList<>();
                checkers.add(FloatValueStringFormatChecker);
                checkers.add(createValueRangeChecker(lowerLimit, upperLimit, R.string.msg_out_out_range));

                return checkers;
            }

            public String getDialogMessage() {
                String strLower = formatValueString(getRawLower(), info.decpos);
                String strUpper = formatValueString(getRawUpper(), info.decpos);
                return String.format("%s %s/%s %s", getString(R.string.range_value_available_range), strLower, strUpper, info.unit);
            }
        };
    }

    /**
     * Reconfigures one level's value field for a type on the begin channel. The initial value,
     * input handling, checkers and dialog text all come from one helper.
     */
    protected void adjustValueForAlarmType(int level, AlarmType alarmType) {
        String chId = getTargetChBegin();
        EditTextPrefWrapper pref = getEditTextPrefWrapper(PrefKeys.ValuePrefKeys[level]);
        pref.setSelectAllOnFocus(true);

        AlarmValueHelper helper = getAlarmValueHelper(chId, alarmType);
        pref.setValue(helper.getInitialValue());
        helper.setupValueEditPref(pref);
        // The checkers are cleared before new ones are added, so limits from a previous type or
        // channel do not carry over.
        pref.clearCheckers();
        pref.addCheckers(helper.getCheckers());
        pref.setDialogMessage(helper.getDialogMessage());
    }

    /**
     * The outer pattern splits mantissa from exponent, and two stricter patterns then check each
     * part. "1.23E-4" and ".5E2" pass, while "1.E3", "1.2E+-3" and lowercase "e" fail.
     */
    static boolean isValidExpValueFormat(String value) {
        Pattern p = Pattern.compile("(-?[\\d.]+)E([-+\\d]+)");
        Matcher m = p.matcher(value);

        if (!m.matches()) {
            return false;
        }

        String man = m.group(1);
        String exp = m.group(2);

        // The mantissa needs digits on both sides of a period when one is present, except for the
        // leading-period form.
        return Pattern.compile("-?(\\d+(\\.\\d+)?|\\.\\d+)").matcher(man).matches()  // 0, 0.000, .0
            && Pattern.compile("[+-]?\\d+").matcher(exp).matches()
            ;
    }

    static CheckableEditTextPrefence.Checker LogStringFormatChecker = new CheckableEditTextPrefence.Checker() {
        public boolean isValid(String value) {
            return isValidExpValueFormat(value);
        }

        @Override
        public int getErrorMsgNo() {
            return R.string.data_save_malformatted_string_msg;
        }
    };

    /**
     * Accepts any text Double.valueOf parses, including exponent forms such as "1e3".
     */
    static CheckableEditTextPrefence.Checker FloatValueStringFormatChecker = new CheckableEditTextPrefence.Checker() {
        public boolean isValid(String value) {
            boolean valid = false;

            try {
                Double.valueOf(value);
                valid = true;
            } catch (NumberFormatException e) {
            }

            return valid;
        }

        @Override
        public int getErrorMsgNo() {
            return R.string.data_save_malformatted_string_msg;
        }
    };

    /**
     * Both bounds are inclusive, and unparsable text fails. For example, with bounds 0.1..100.0,
     * the text "100" passes and "100.01" fails.
     */
    static Checker createValueRangeChecker(final double lower, final double upper, final int errorMsgNo) {
        return new Checker() {
            public boolean isValid(String value) {
                boolean valid = false;
                double dvalue;
                try {
                    dvalue = Double.valueOf(value);
                } catch (NumberFormatException e) {
                    return valid;
                }

                valid = (lower <= dvalue) && (dvalue <= upper);

                return valid;
            }

            public int getErrorMsgNo() {
                return errorMsgNo;
            }
        };
    };

    /**
     * Same inclusive check as createValueRangeChecker, but the bounds arrive as strings and are
     * parsed on every check.
     */
    static Checker createValueRangeCheckerForExp(final String lowerExpStr, final String upperExpStr, final int errorMsgNo) {
        return new Checker() {
            public boolean isValid(String value) {
                boolean valid = false;
                double dvalue;
                try {
                    dvalue = Double.valueOf(value);
                } catch (NumberFormatException e) {
                    return valid;
                }

                valid = (Double.valueOf(lowerExpStr) <= dvalue) && (dvalue <= Double.valueOf(upperExpStr));

                return valid;
            }

            public int getErrorMsgNo() {
                return errorMsgNo;
            }
        };
    }

    /**
     * Adds or removes the type and value fields under the level's category, and leaves the use
     * switch in place.
     */
    protected void setLevelVisibility(int level, boolean use) {
        if (use) {
            addPref(PrefKeys.TypePrefKeys[level], PrefKeys.CategPrefKeys[level]);
            addPref(PrefKeys.ValuePrefKeys[level], PrefKeys.CategPrefKeys[level]);
        } else {
            removePref(PrefKeys.TypePrefKeys[level], PrefKeys.CategPrefKeys[level]);
            removePref(PrefKeys.ValuePrefKeys[level], PrefKeys.CategPrefKeys[level]);
        }
    }

    /**
     * basedOnBegin tells adjustChRangeOrder which selector just changed.
     */
    protected PrefChangeCbk createRangeOrderCheckCallback(final boolean basedOnBegin) {
        final AiAlarmConfigActivity activity = this;
        return new PrefChangeCbk() {
            public void exec(Preference preference, Object newValue) {
                activity.adjustChRangeOrder(basedOnBegin, newValue);
            }
        };
    }

    /**
     * A new begin channel rebuilds all four levels from that channel's alarms.
     */
    protected PrefChangeCbk createBaseChChangedCallback() {
        return new PrefChangeCbk() {
            public void exec(Preference pref, Object newValue) {
                setBaseChRangeSetting((String) newValue);
            }
        };
    }

    private boolean isForVoltModule(String chId) {
        return aivRangeMap.containsKey(chId);
    }

    private String getInputTypeString(String chId) {
        if (aivRangeMap.containsKey(chId)) {
            SRangeAI.ChannelRangeSetting s = aivRangeMap.get(chId);
            return s.inputType.getName();
        } else {
            SRangeAICurrent.ChannelRangeSetting s = aicRangeMap.get(chId);
            return s.inputType.getName();
        }
    }

    private String getRangeTypeString(String chId) {
        if (aivRangeMap.containsKey(chId)) {
            SRangeAI.ChannelRangeSetting s = aivRangeMap.get(chId);
            return s.range;
        } else {
            SRangeAICurrent.ChannelRangeSetting s = aicRangeMap.get(chId);
            return s.rangeType.getName();
        }
    }

    /**
     * Current-module math is converted to the voltage MathType by name, so both module kinds share
     * one set of switches.
     */
    private SRangeAI.MathType getSharedMathType(String chId) {
        String mathStr;
        if (aivRangeMap.containsKey(chId)) {
            SRangeAI.ChannelRangeSetting s = aivRangeMap.get(chId);
            mathStr = s.mathType.getName();
        } else {
            SRangeAICurrent.ChannelRangeSetting s = aicRangeMap.get(chId);
            mathStr = s.mathType.getName();
        }
        return SRangeAI.MathType.getMathTypeByName(mathStr);
    }

    /**
     * A skipped channel is left out of the send span and disables every level when chosen as
     * begin.
     */
    private boolean isSkipCh(String chId) {
        boolean skipping;
        if (aivRangeMap.containsKey(chId)) {
            SRangeAI.ChannelRangeSetting s = aivRangeMap.get(chId);
            skipping = (s.inputType == SRangeAI.InputType.SKIP);
        } else {
            SRangeAICurrent.ChannelRangeSetting s = aicRangeMap.get(chId);
            skipping = (s.inputType == SRangeAICurrent.InputType.SKIP);
        }
        return skipping;
    }

    /**
     * Scale and square-root math allow 5 percent beyond the scaling span, log math uses the unit's
     * computed range, and OFF or DELTA use the fixed input range. Any math not listed returns
     * null.
     */
    ValueRangeInfo getValueInfoHlAlarm(String chId, AlarmType alarmtype) {
        SRangeAI.MathType math = getSharedMathType(chId);
        RangeConstants.RangeInfo r = getRangeInfo(chId);
        ValueRangeInfo info = null;

        switch (math) {
            case SCALE:
            case SQRT:
                // scale span expanded to -5%..105%
                info = ValueRangeInfo.getFromExpandedScale(getChRangeSetting(chId), -5, 100 + 5, -999999, 999999);
                break;
            case LOGT1:
            case LOGT2:
            case LOGT3:
                info = getValueRangeInfoForLog(chId);
                break;
            case OFF:
            case DELTA:
                info = ValueRangeInfo.getFromRange(r);
                break;
        }

        return info;
    }

    private ValueRangeInfo getValueRangeInfoForLog(String chId) {
        // Read from logRangeMap, which the second load request filled for log channels only.
        FCalLogAlmRng.Setting calcedSetting = settingsOnUnit.logRangeMap.get(chId);
        SRangeAI.ChannelRangeSetting rangeSetting = aivRangeMap.get(chId);
        return ValueRangeInfo.getFromCalculatedRange(calcedSetting, rangeSetting);
    }

    /**
     * Rate types are never offered on log channels, and log math returns null here.
     */
    ValueRangeInfo getValueInfoRateAlarm(String chId, AlarmType alarmtype) {
        SRangeAI.MathType math = getSharedMathType(chId);
        RangeConstants.RangeInfo r = getRangeInfo(chId);
        ValueRangeInfo info = null;

        switch (math) {
            case SCALE:
            case SQRT:
                // The lower bound is fixed at 1 and the upper is the scaling width, clamped to
                // 999999.
                info = ValueRangeInfo.getPositiveFullRangeWithLimit(getChRangeSetting(chId), 1, 999999);
                break;
            case OFF:
            case DELTA:
                info = ValueRangeInfo.getPositiveFullRange(r);
                break;
        }

        return info;
    }

    /**
     * Delta types use the fixed input range whatever the math type is.
     */
    ValueRangeInfo getValueInfoDeltaAlarm(String chId, AlarmType alarmtype) {
        RangeConstants.RangeInfo r = getRangeInfo(chId);

        return ValueRangeInfo.getFromRange(r);
    }

    /**
     * The range is found by input type name, range name, temperature unit and module kind.
     */
    RangeConstants.RangeInfo getRangeInfo(String chId) {
        return RangeConstants.RangeInfo.getElem(getInputTypeString(chId), getRangeTypeString(chId), isCelsius(), isForVoltModule(chId));
    }

    /**
     * Returns either setting type as Object. The ValueRangeInfo factories tell them apart with
     * instanceof.
     */
    Object getChRangeSetting(String chId) {
        return aivRangeMap.containsKey(chId) ? aivRangeMap.get(chId) : aicRangeMap.get(chId);
    }

    /**
     * Each level is first unchecked and then enabled or disabled. A skipped channel stops here
     * with all four levels off and disabled.
     */
    protected void setBaseChRangeSetting(String chId) {
        boolean skipping = isSkipCh(chId);

        for (int i = 0; i < 4; i++) {
            TwoStatePrefWrapper useTsp = getTwoStatePrefWrapper(PrefKeys.UsePrefKeys[i]);
            useTsp.setChecked(false);
            useTsp.setEnabled(!skipping);
        }
        if (skipping) {
            return;
        }

        SRangeAI.MathType math = getSharedMathType(chId);

        List<String> entries = new ArrayList<>();
        List<String> entryValues = new ArrayList<>();
        // Labels are shown to the user, while the enum names are stored as values for valueOf to
        // read back.
        for (AlarmType type : AlarmType.getAvailableTypes(math)) {
            entries.add(getString(type.strId));
            entryValues.add(type.name());
        }
        for (PrefKeys key : PrefKeys.TypePrefKeys) {
            ListPrefWrapper typeLp = getListPrefWrapper(key);
            typeLp.setEntriesAndValues(entries, entryValues);
        }

        final boolean isLogFormat = isLogFormatCh(chId);
        for (int i = 0; i < 4; i++) {
            ListPrefWrapper typeLp = getListPrefWrapper(PrefKeys.TypePrefKeys[i]);
            SAlarm.Setting as = alarmSettingMap.get(chId)[i];
            boolean shouldSetValueOnUnitSetting = true;
            // A level with no matching type, such as one that is off, shows H as a placeholder and
            // keeps the value field unloaded.
            AlarmType type = AlarmType.getElemFromCommandType(as.type);
            if (type == null) {
                // as temporary selection while alarm type not selected.
                type = AlarmType.ALARM_TYPE_H;
                shouldSetValueOnUnitSetting = false;
            }
            typeLp.setValue(type.name());
            if (shouldSetValueOnUnitSetting) {
                ValueRangeInfo info = getValueInfo(chId, type);
                EditTextPrefWrapper valueEtp = getEditTextPrefWrapper(PrefKeys.ValuePrefKeys[i]);
                if (isLogFormat) {
                    // The mantissa is rescaled to integer digits and rounded before formatting.
                    // For example, man 1.15 with decpos 2 gives 115.
                    valueEtp.setValue(formatExpValueString(getFloatRemovedRoundedInt(as.man, info.decpos), info.decpos, as.exp, NUM_EXP_DIGITS));
                } else {
                    valueEtp.setValue(formatValueString(as.value, info.decpos));
                }
            }

            TwoStatePrefWrapper useTsp = getTwoStatePrefWrapper(PrefKeys.UsePrefKeys[i]);
            // The use switch is set last, so a level that is on shows its type and the loaded
            // value.
            useTsp.setChecked(as.type != SAlarm.AlarmType.OFF);
        }
    }

    /**
     * Keeps begin at or before end by parsing channel ids as integers. When the changed selector
     * passes the other one, the other selector is moved to the same channel.
     */
    protected void adjustChRangeOrder(boolean basedOnBegin, Object newValueObj) {
        if (!canStartCallback("adjustChRangeOrder")) {
            return;
        }
        if (!(newValueObj instanceof String)) {
            return;
        }

        String newValueStr = (String) newValueObj;
        // Channel ids are expected to be numeric text, and Integer.valueOf throws otherwise.
        int chNoNew = Integer.valueOf(newValueStr);
        ListPrefWrapper begin = getListPrefWrapper(PrefKeys.CH_NAME_BEGIN);
        ListPrefWrapper end = getListPrefWrapper(PrefKeys.CH_NAME_END);
        ListPrefWrapper main = basedOnBegin ? begin : end;
        ListPrefWrapper sub = basedOnBegin ? end : begin;
        int chNoSub = Integer.valueOf(sub.getValue());

        // For example, begin changed to 5 with end at 3 gives (5 - 3) * 1 = 2, which is above 0,
        // so end moves to 5. End changed to 2 with begin at 4 gives (2 - 4) * -1 = 2, so begin
        // moves to 2.
        if ((chNoNew - chNoSub) * (basedOnBegin ? 1 : -1) > 0) {
            sub.setValue(newValueStr);
        }
        main.setValue(newValueStr);
    }

    /**
     * Builds the per-channel lookups every other method depends on, so it must run before any
     * range, format or send logic.
     */
    private void setupUnitSettings() {
        setCelsius(settingsOnUnit.celsius);

        for (SRangeAI.ChannelRangeSetting s : settingsOnUnit.aivSettings) {
            aivRangeMap.put(s.chId, s);
        }
        for (SRangeAICurrent.ChannelRangeSetting s : settingsOnUnit.aicSettings) {
            aicRangeMap.put(s.chId, s);
        }

        // The TreeSet removes duplicate ids across the two modules and sorts them in String order,
        // so "10" comes before "2".
        TreeSet<String> chset = new TreeSet<>();
        for (SRangeAI.ChannelRangeSetting s : settingsOnUnit.aivSettings) {
            chset.add(s.chId);
        }
        for (SRangeAICurrent.ChannelRangeSetting s : settingsOnUnit.aicSettings) {
            chset.add(s.chId);
        }

        chIds = new ArrayList<String>(chset);

        Map<String, SAlarm.Setting[]> map = new HashMap<>();
        for (SAlarm.Setting s : settingsOnUnit.alarmSettings) {
            if (!map.containsKey(s.chId)) {
                map.put(s.chId, new SAlarm.Setting[4]);
            }
            // alarmNo is 1-based, so it must be 1..4 to fit the four-slot array.
            map.get(s.chId)[s.alarmNo - 1] = s;
        }
        alarmSettingMap = map;
    }

    protected String getNormalizedExpValueString(String input, int manDecPos, int expDecPos) {
        return ValueFormatUtil.getNormalizedExpValueString(input, manDecPos, expDecPos);
    }

    /**
     * One instance travels through both load requests, and additionalChecked tells
     * onSettingResponse which pass it is handling.
     */
    static class SettingResponse implements Response {
        public ConcernedSettings settings = new ConcernedSettings();
        public boolean additionalChecked = false;
    }
}
