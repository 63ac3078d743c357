/*
 * Reads and writes one SRangeAICurrent line per current-input channel into the shared settings
 * list, using a smaller set of modes than SRangeAI. For channels other than SKIP, parseAsciiLine
 * always reads range, math, both spans and an integer bias; after that, Delta adds a reference
 * channel, while Scale and Sqrt add decimal point, scaling, unit and maybe low-cut tokens.
 * doBuildCommand pushes the same fields back under matching tests.
 */
package com.selrato.gstar.command;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * Model of CVL SRangeAICurrent command
 */
public class SRangeAICurrent extends CommandProcessor {
    List<ChannelRangeSetting> settings = new ArrayList<ChannelRangeSetting>();

    public List<ChannelRangeSetting> getSettings() {
        return settings;
    }

    @Override
    protected void parseAsciiLine(List<String> tokens) throws Exception {
        String channelId = token();
        InputType inputType = InputType.getInputTypeByName(token());
        ChannelRangeSetting rangeAInCurrent = new ChannelRangeSetting();
        settings.add(rangeAInCurrent);
        rangeAInCurrent.chId = channelId;
        rangeAInCurrent.inputType = inputType;
        // SKIP lines read nothing more, but they get R_NIL and OFF instead of a null range and
        // math.
        if (rangeAInCurrent.inputType == InputType.SKIP) {
            rangeAInCurrent.rangeType = RangeType.R_NIL;
            rangeAInCurrent.mathType = MathType.OFF;
        } else {
            // An unrecognised range name becomes R_NIL, while an unrecognised math name becomes
            // null.
            rangeAInCurrent.rangeType = RangeType.getRangeTypeByName(token());
            rangeAInCurrent.mathType = MathType.getMathTypeByName(token());
            rangeAInCurrent.spanLower = tokenInt();
            rangeAInCurrent.spanUpper = tokenInt();
            rangeAInCurrent.bias = tokenInt();
            // Off ends after the bias, so the line holds id, type, range, math, two spans and
            // bias.
            if (rangeAInCurrent.mathType != MathType.OFF) {
                if (rangeAInCurrent.mathType == MathType.DELTA) {
                    rangeAInCurrent.refChId = token();
                } else {
                    // In this branch the math is Scale, Sqrt or an unrecognised null, and the set
                    // check reads a decimal point only for Scale and Sqrt.
                    if (EnumSet.of(MathType.SCALE, MathType.SQRT).contains(rangeAInCurrent.mathType)) {
                        rangeAInCurrent.decPoint = tokenInt();
                    }
                    rangeAInCurrent.scalingLower = tokenInt();
                    rangeAInCurrent.scalingUpper = tokenInt();
                    rangeAInCurrent.unit = tokenStripQuote();
                    // Because && binds tighter than ||, this means GS with any remaining math, or
                    // CURRENT with Sqrt; for example, GS with Scale reads the switch and point,
                    // and CURRENT with Scale reads neither.
                    if (rangeAInCurrent.inputType == InputType.GS || rangeAInCurrent.inputType == InputType.CURRENT && rangeAInCurrent.mathType == MathType.SQRT) {
                        rangeAInCurrent.lowcut = tokenOnOff();
                        rangeAInCurrent.lowcutPoint = tokenInt();
                        // The input here is already GS or CURRENT, so the action type is read
                        // exactly when the math is Sqrt.
                        if (EnumSet.of(InputType.GS, InputType.CURRENT).contains(rangeAInCurrent.inputType)
                                && rangeAInCurrent.mathType == MathType.SQRT) {
                            rangeAInCurrent.lowcutActionType = LowCutActionType.getLowCutActionTypeByName(token());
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
        // Objects that are not this class's ChannelRangeSetting push nothing.
        if (obj instanceof ChannelRangeSetting) {
            final ChannelRangeSetting setting = (ChannelRangeSetting) obj;
            push("SRangeAICurrent");
            push(setting.chId);
            push(setting.inputType.getName());
            if (setting.inputType != InputType.SKIP) {
                push(setting.rangeType.getName());
                push(setting.mathType.getName());
                push(setting.spanLower);
                push(setting.spanUpper);
                // Here the bias is pushed as an integer, unlike the text bias in SRangeAI.
                push(setting.bias);
                if (setting.mathType != MathType.OFF) {
                    if (setting.mathType == MathType.DELTA) {
                        push(setting.refChId);
                    } else {
                        // decPoint is written for every math mode other than Off and Delta, which
                        // matches the reads for Scale and Sqrt.
                        push(setting.decPoint);
                        push(setting.scalingLower);
                        push(setting.scalingUpper);
                        pushQuote(setting.unit);
                        if (setting.inputType == InputType.GS || setting.inputType == InputType.CURRENT && setting.mathType == MathType.SQRT) {
                            push(setting.lowcut);
                            push(setting.lowcutPoint);
                            // For the known modes, skipping only GS with Scale leaves GS with Sqrt
                            // and CURRENT with Sqrt, which are the cases where the parser reads an
                            // action type.
                            if (setting.inputType != InputType.GS || setting.mathType != MathType.SCALE) {
                                push(setting.lowcutActionType.getName());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * A SRangeAICurrent command class that represents a single channel of SRangeAICurrent command.
     */
    public static class ChannelRangeSetting extends CopyClass<ChannelRangeSetting> {
        public String chId;
        public InputType inputType;
        public RangeType rangeType;
        public MathType mathType;
        public int bias;
        public int scalingUpper;
        public int scalingLower;
        public int decPoint;
        public String refChId;
        public String unit;
        public boolean lowcut;
        public LowCutActionType lowcutActionType;
        public int lowcutPoint;
        public int spanLower;
        public int spanUpper;
    }

    public enum InputType {
        SKIP("Skip"), CURRENT("Current"), GS("GS");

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
        /**
         * R_NIL is what getRangeTypeByName returns for any text that matches no other name, so
         * this lookup, unlike the others, never returns null.
         */
        R_0_20MA("0-20mA"), R_4_20MA("4-20mA"), R_NIL("");

        private final String name;

        public String getName() {
            return name;
        }

        RangeType(String name) {
            this.name = name;
        }

        public static RangeType getRangeTypeByName(String name) {
            for (RangeType rangeType : RangeType.values()) {
                if (rangeType.getName().equals(name)) {
                    return rangeType;
                }
            }
            return R_NIL;
        }
    }

    public enum MathType {
        OFF("Off"), DELTA("Delta"), SCALE("Scale"), SQRT("Sqrt");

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
