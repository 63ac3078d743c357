/*
 * Reads and writes one SRangeAI line per analog input channel, keeping each as a
 * ChannelRangeSetting in the shared settings list. parseAsciiLine adds a new setting first and
 * then reads further tokens only while the input type and math mode call for them, so the length
 * of a line depends on those two values. doBuildCommand makes the same branch tests to push the
 * tokens back, starting with the command name. The nested enums map each mode to its exact text on
 * the line, and their lookups compare that text case-sensitively.
 */
package com.selrato.gstar.command;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * Model of CVL SRangeAI command
 */
public class SRangeAI extends CommandProcessor {
    /**
     * Only parseAsciiLine fills this list, with one entry per parsed line in line order;
     * getSettings returns this same list, so changes made through it show up here.
     */
    List<ChannelRangeSetting> settings = new ArrayList<ChannelRangeSetting>();

    public List<ChannelRangeSetting> getSettings() {
        return settings;
    }

    /**
     * Returns the first constant whose input type and text both match, so a name that belongs to
     * another input type is not returned, and no match gives null; for example (VOLT, "1V") gives
     * VOLT_1V, while (GS, "1V") gives null.
     */
    protected RangeType getRangeTypeByName(InputType inputType, String name) {
        for (RangeType rangeType : RangeType.values()) {
            if (rangeType.getInput().equals(inputType) && rangeType.getName().equals(name)) {
                return rangeType;
            }
        }
        return null;
    }

    @Override
    protected void parseAsciiLine(List<String> tokens) throws Exception {
        // The channel id and input type are always read; an unknown input name gives null, which
        // is stored and then treated as neither SKIP nor DI below.
        String channelId = token();
        InputType inputType = InputType.getInputTypeByName(token());
        // The setting is added before the optional tokens are read, so if a later read throws, the
        // partly filled entry stays in settings.
        ChannelRangeSetting rangeAI = new ChannelRangeSetting();
        settings.add(rangeAI);
        rangeAI.chId = channelId;
        rangeAI.inputType = inputType;
        // SKIP lines end after the input type, and range, math and all later fields stay null or
        // zero.
        if (inputType != InputType.SKIP) {
            rangeAI.range = token();
            MathType mathType = MathType.getMathTypeByName(token());
            rangeAI.mathType = mathType;
            rangeAI.spanLower = tokenInt();
            rangeAI.spanUpper = tokenInt();
            // The bias and anything after it are read for every case except DI with math Off,
            // which ends after the two span values.
            if (rangeAI.inputType != InputType.DI || rangeAI.mathType != MathType.OFF) {
                rangeAI.bias = token();
                // TC, RTD, VOLT and OHM with math Off end after the bias, while GS with Off and
                // any input with another math mode go on; for example, TC with Off reads id, type,
                // range, math, two spans and bias, and nothing more.
                if (!(rangeAI.inputType == InputType.TC || rangeAI.inputType == InputType.RTD || rangeAI.inputType == InputType.VOLT || rangeAI.inputType == InputType.OHM) || rangeAI.mathType != MathType.OFF) {
                    String optionalToken = ""; // the optional token may be missing, so start from an empty default
                    try { optionalToken = token(); } catch (Exception e) { }
                    // The one optional token is the decimal point for Scale, Sqrt and the LogT
                    // modes and the reference channel for Delta; with Off it is read but not kept.
                    if (mathType == MathType.SCALE || mathType == MathType.SQRT || mathType == MathType.LOGT1 || mathType == MathType.LOGT2 || mathType == MathType.LOGT3) {
                        rangeAI.decPoint = parseInt(optionalToken);
                    } else if (mathType == MathType.DELTA) {
                        rangeAI.refChId = optionalToken;
                    }
                    // Delta stops after the reference channel unless the input is GS, and every
                    // other mode reads the scaling pair and the unit.
                    if (rangeAI.inputType == InputType.GS || rangeAI.mathType != MathType.DELTA) {
                        if (mathType == MathType.LOGT1 || mathType == MathType.LOGT2 || mathType == MathType.LOGT3) {
                            // LogT modes read the scaling pair as doubles and also keep text from
                            // the fixed indexes 9 and 10, which doBuildCommand writes back instead
                            // of the doubles; if index 0 holds the command name, these are the
                            // same two tokens (id 1, type 2, range 3, math 4, spans 5 and 6, bias
                            // 7, optional token 8).
                            rangeAI.sclLowerDouble = tokenDouble();
                            rangeAI.sclUpperDouble = tokenDouble();
                            rangeAI.logScaleLowerStr = tokenAt(9);
                            rangeAI.logScaleUpperStr = tokenAt(10);
                        } else {
                            // Other modes read the scaling pair as integers, and sclLowerDouble
                            // and sclUpperDouble stay 0.
                            rangeAI.scalingLower = tokenInt();
                            rangeAI.scalingUpper = tokenInt();
                        }
                        rangeAI.unit = tokenStripQuote();
                        // Because && binds tighter than ||, this means GS, or VOLT with Sqrt; for
                        // example, GS with Scale reads the switch and point but no action, and
                        // VOLT with Scale reads none of them.
                        if (rangeAI.inputType == InputType.GS || (rangeAI.inputType == InputType.VOLT && rangeAI.mathType == MathType.SQRT)) {
                            rangeAI.lowcut = tokenOnOff();
                            rangeAI.lowcutPoint = tokenInt();
                            if (rangeAI.mathType == MathType.SQRT) {
                                rangeAI.lowcutActionType = LowCutActionType.getLowCutActionTypeByName(token());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Pushes the tokens of one channel setting.
     *
     * @param obj Object.
     */
    @Override
    public void doBuildCommand(final Object obj) {
        // Objects that are not a ChannelRangeSetting push nothing.
        if (obj instanceof ChannelRangeSetting) {
            final ChannelRangeSetting setting = (ChannelRangeSetting) obj;
            push("SRangeAI");
            push(setting.chId);
            push(setting.inputType.getName());
            // A SKIP setting pushes only the command name, the channel id and the input type.
            if (setting.inputType != InputType.SKIP) {
                push(setting.range);
                push(setting.mathType.getName());
                push(setting.spanLower);
                push(setting.spanUpper);
                // DI with math Off stops after the spans, the same as when reading.
                if (setting.inputType != InputType.DI || setting.mathType != MathType.OFF) {
                    // DI channels with Delta or Scale leave the bias empty
                    if (setting.inputType == InputType.DI
                            && (setting.mathType == MathType.DELTA || setting.mathType == MathType.SCALE)) {
                        push("");
                    } else {
                        push(setting.bias);
                    }
                    // As the parser reads it: with math Off only GS goes on after the bias.
                    if (setting.inputType == InputType.GS || setting.mathType != MathType.OFF) {
                        // The one slot after the bias holds the reference channel for Delta and
                        // the decimal point otherwise, so GS with Off writes decPoint, which is 0
                        // for a setting built by parseAsciiLine.
                        if (setting.mathType == MathType.DELTA) {
                            push(setting.refChId);
                        } else {
                            push(setting.decPoint);
                        }
                        if (setting.inputType == InputType.GS || setting.mathType != MathType.DELTA) {
                            // LogT modes write the kept text forms, so the doubles read into
                            // sclLowerDouble and sclUpperDouble are not used to rebuild the line.
                            if (EnumSet.of(MathType.LOGT1, MathType.LOGT2, MathType.LOGT3).contains(setting.mathType)) {
                                push(setting.logScaleLowerStr);
                                push(setting.logScaleUpperStr);
                            } else {
                                push(setting.scalingLower);
                                push(setting.scalingUpper);
                            }
                            pushQuote(setting.unit);
                            // Same low-cut rule as the parser: GS, or VOLT with Sqrt, writes the
                            // switch and point, and only Sqrt adds the action name.
                            if (setting.inputType == InputType.GS || setting.inputType == InputType.VOLT && setting.mathType == MathType.SQRT) {
                                push(setting.lowcut);
                                push(setting.lowcutPoint);
                                if (setting.mathType == MathType.SQRT) {
                                    push(setting.lowcutActionType.getName());
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * A SRangeAI command class that represents a single channel of SRangeAI command.
     */
    public static class ChannelRangeSetting extends CopyClass<ChannelRangeSetting> {
        public String chId;
        public InputType inputType;
        public String range;
        public MathType mathType;
        public String bias;
        public int scalingUpper;
        public int scalingLower;
        /**
         * Written for every math mode except Off and Delta, and for GS with Off.
         */
        public int decPoint;
        public String refChId;
        public String unit;
        public boolean lowcut;
        public LowCutActionType lowcutActionType;
        public int lowcutPoint;
        public int spanLower;
        public int spanUpper;
        public double sclLowerDouble;
        public double sclUpperDouble;
        public String logScaleLowerStr;
        public String logScaleUpperStr;

        @Override
        public String toString() {
            // The text shows only the channel id, input type and span pair.
            return "AIChannelRangeSetting [chId=" + chId + ", inputType=" + inputType + ", spanMin="
                    + spanLower + ", spanMax=" + spanUpper + "]";
        }
    }

    /**
     * Each constant carries its exact text on the line, and getInputTypeByName compares that text
     * case-sensitively, so "volt" gives null where "Volt" gives VOLT.
     */
    public enum InputType {
        VOLT("Volt"), GS("GS"), TC("TC"), RTD("RTD"), DI("DI"), OHM("OHM"), SKIP("Skip");

        private final String name;

        public String getName() {
            return name;
        }

        InputType(String name) {
            this.name = name;
        }

        public static InputType getInputTypeByName(String name) {
            for (InputType inputType : InputType.values()) {
                if (inputType.getName().equals(name)) {
                    return inputType;
                }
            }
            return null;
        }
    }

    public enum RangeType {
        VOLT_20MV(InputType.VOLT, "20mV"), VOLT_60MV(InputType.VOLT, "60mV"), VOLT_200MV(InputType.VOLT, "200mV"),
        VOLT_1V(InputType.VOLT, "1V"), VOLT_2V(InputType.VOLT, "2V"), VOLT_6V(InputType.VOLT, "6V"),
        VOLT_20V(InputType.VOLT, "20V"), VOLT_50V(InputType.VOLT, "50V"),
        GS_042V(InputType.GS, "0.4-2V"), GS_15V(InputType.GS, "1-5V"),
        TC_R(InputType.TC, "R"), TC_S(InputType.TC, "S"), TC_B(InputType.TC, "B"), TC_K(InputType.TC, "K"),
        TC_KH(InputType.TC, "K-H"), TC_E(InputType.TC, "E"), TC_J(InputType.TC, "J"), TC_T(InputType.TC, "T"),
        TC_N(InputType.TC, "N"), TC_W(InputType.TC, "W"), TC_L(InputType.TC, "L"), TC_U(InputType.TC, "U"),
        TC_WRE325(InputType.TC, "WRe3-25"), TC_PLATINEL(InputType.TC, "PLATINEL"), TC_PR2040(InputType.TC, "PR20-40"),
        TC_KPVSAU7FE(InputType.TC, "KpvsAu7Fe"), TC_NINIMO(InputType.TC, "NiNiMo"), TC_WWRE26(InputType.TC, "WWRe26"),
        TC_N14(InputType.TC, "N14"), TC_XK(InputType.TC, "XK"),
        RTD_PT100(InputType.RTD, "Pt100"), RTD_PT100H(InputType.RTD, "Pt100-H"), RTD_JPT100(InputType.RTD, "JPt100"),
        RTD_JPT100H(InputType.RTD, "JPt100-H"), RTD_CU10GE(InputType.RTD, "Cu10GE"), RTD_CU10LN(InputType.RTD, "Cu10LN"),
        RTD_CU10WEED(InputType.RTD, "Cu10WEED"), RTD_CU10BAILEY(InputType.RTD, "Cu10BAILEY"), RTD_CU10A392(InputType.RTD, "Cu10a392"),
        RTD_CU10A393(InputType.RTD, "Cu10a393"), RTD_CU25(InputType.RTD, "Cu25"), RTD_CU53(InputType.RTD, "Cu53"),
        RTD_CU100(InputType.RTD, "Cu100"), RTD_J263B(InputType.RTD, "J263B"), RTD_NI100SAMA(InputType.RTD, "Ni100SAMA"),
        RTD_NI100DIN(InputType.RTD, "Ni100DIN"), RTD_NI120(InputType.RTD, "Ni120"), RTD_PT25(InputType.RTD, "Pt25"),
        RTD_PT50(InputType.RTD, "Pt50"), RTD_PT200WEED(InputType.RTD, "Pt200WEED"), RTD_CU10G(InputType.RTD, "Cu10G"),
        RTD_CU50G(InputType.RTD, "Cu50G"), RTD_CU100G(InputType.RTD, "Cu100G"), RTD_PT46G(InputType.RTD, "Pt46G"),
        RTD_PT100G(InputType.RTD, "Pt100G"), RTD_PT500(InputType.RTD, "Pt500"), RTD_PT1000(InputType.RTD, "Pt1000"),
        DI_LEVEL(InputType.DI, "Level"), DI_DI(InputType.DI, "DI"),
        OHM_20(InputType.OHM, "20ohm"), OHM_200(InputType.OHM, "200ohm"), OHM_2000(InputType.OHM, "2000ohm");

        private final InputType input;
        private final String name;

        public String getName() {
            return name;
        }

        public InputType getInput() {
            return input;
        }

        RangeType(InputType input, String name) {
            this.input = input;
            this.name = name;
        }
    }

    /**
     * getMathTypeByName returns null for any text that is not exactly one of these names, such as
     * "sqrt" instead of "Sqrt".
     */
    public enum MathType {
        DELTA("Delta"), SCALE("Scale"), SQRT("Sqrt"), LOGT1("LogT1"), LOGT2("LogT2"), LOGT3("LogT3"), OFF("Off");

        private final String name;

        public String getName() {
            return name;
        }

        MathType(String name) {
            this.name = name;
        }

        public static MathType getMathTypeByName(String name) {
            for (MathType mathType : MathType.values()) {
                if (mathType.getName().equals(name)) {
                    return mathType;
                }
            }
            return null;
        }
    }

    /**
     * Only Sqrt settings carry an action type, and it is written with getName, so LINER goes out
     * as "Linear".
     */
    public enum LowCutActionType {
        ZERO("Zero"), LINER("Linear");

        private final String name;

        public String getName() {
            return name;
        }

        LowCutActionType(String name) {
            this.name = name;
        }

        public static LowCutActionType getLowCutActionTypeByName(String name) {
            for (LowCutActionType lowCutActionType : LowCutActionType.values()) {
                if (lowCutActionType.getName().equals(name)) {
                    return lowCutActionType;
                }
            }
            return null;
        }
    }
}
