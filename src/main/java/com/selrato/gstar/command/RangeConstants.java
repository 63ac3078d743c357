/*
 * Holds a fixed table of measurement ranges and lookups over it. Each entry ties an input kind and
 * range text to integer limits scaled by a decimal-point position, plus a unit. Every lookup walks
 * RangeInfo.values() in declaration order and filters on exact input and range text, on the
 * Celsius/Fahrenheit choice and on the voltage-or-current channel type. So the first match wins,
 * and constant order is also the order of returned lists. Temperature ranges come as separate
 * Celsius and Fahrenheit constants sharing input and range text, while the other constants pass
 * either temperature choice.
 */
package com.selrato.gstar.command;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class RangeConstants {

	/**
	 * Returns the first constant whose input and range text match exactly and that fits the
	 * temperature unit, without checking the channel type; a null range is compared as the empty
	 * text, and a null or unknown input yields null. For example "TC", "K" with isCelsius false
	 * skips TC_K_C and returns TC_K_F, while "Skip" with a null range returns SKIP because it is
	 * declared before MA_SKIP.
	 */
	public static RangeInfo getInfoFromRange(String input, String range,
			boolean isCelsius) {

		if (range == null)
			range = "";

		for (RangeInfo info : RangeInfo.values()) {
			if (info.getInput().equals(input)) {
				if (info.getRange().equals(range) && info.isForTemp(isCelsius)) {
					return info;
				}
			}
		}

		return null;
	}

	/**
	 * 注意：おなじRangeで、isCelsiusが異なる場合があります。
	 * 
	 */
	public static enum RangeInfo {
		/**
		 * Placeholder with all-zero limits, declared ahead of MA_SKIP, so "Skip" lookups under the
		 * voltage channel type, and every one through getInfoFromRange, resolve here.
		 */
		SKIP("Skip", "", 0, 0, 0, 0, 0, ""), // 該当チャネルなしの場合のダミー

		// ここからVoltタイプ
		VOLT_20MV("Volt", "20mV", -20000, 20000, -20000, 20000, 3, "mV"),
		/**
		 * Limits are read through decPoint: 6000 with 2 decimals is 60.00 mV, and VOLT_200MV
		 * reuses VOLT_20MV's 20000 with 2 decimals instead of 3, giving 200.00 mV rather than
		 * 20.000 mV.
		 */
		VOLT_60MV("Volt", "60mV", -6000, 6000, -6000, 6000, 2, "mV"),
		VOLT_200MV("Volt", "200mV", -20000, 20000, -20000, 20000, 2, "mV"),
		VOLT_1V("Volt", "1V", -10000, 10000, -10000, 10000, 4, "V"),
		VOLT_2V("Volt", "2V", -20000, 20000, -20000, 20000, 4, "V"),
		VOLT_6V("Volt", "6V", -6000, 6000, -6000, 6000, 3, "V"),
		VOLT_20V("Volt", "20V", -20000, 20000, -20000, 20000, 3, "V"),
		VOLT_50V("Volt", "50V", -5000, 5000, -5000, 5000, 2, "V"),
		/**
		 * Built through the VOLT_SENSITIVE constructor, so the five-argument getRangeInfoList
		 * omits it unless high-speed mode is requested; no other constant is HIGHSPEED_ONLY.
		 */
		VOLT_100V("Volt", "100V", -10000, 10000, -10000, 10000, 2, "V",
				VOLT_SENSITIVE.HIGHSPEED_ONLY),
		
		//GS
		GS_042V("GS", "0.4-2V", 3200, 20800, 4000, 20000, 4, "V"),
		/**
		 * GS display limits are wider than the initial ones: 1-5V shows 0.8000 to 5.2000 V but
		 * starts at 1.0000 to 5.0000 V; like the TC, RTD, DI and OHM constants, these keep the
		 * default VOLT channel type.
		 */
		GS_15V("GS", "1-5V", 8000, 52000, 10000, 50000, 4, "V"),
		
		// ここからTCタイプ
		TC_R_C("TC", "R", 0, 17600, 0, 17600, 1, "\u00b0C", true),
		/**
		 * Each Fahrenheit twin holds the Celsius limits converted, so R's upper 17600 (1760.0 °C)
		 * becomes 32000 (3200.0 °F) and its lower 0 becomes 320 (32.0 °F).
		 */
		TC_R_F("TC", "R", 320, 32000, 320, 32000, 1, "\u00b0F", false),
		TC_S_C("TC", "S", 0, 17600, 0, 17600, 1, "\u00b0C", true),
		TC_S_F("TC", "S", 320, 32000, 320, 32000, 1, "\u00b0F", false),
		TC_B_C("TC", "B", 0, 18200, 0, 18200, 1, "\u00b0C", true),
		TC_B_F("TC", "B", 320, 33080, 320, 33080, 1, "\u00b0F", false),
		TC_K_C("TC", "K", -2700, 13700, -2700, 13700, 1, "\u00b0C", true),
		TC_K_F("TC", "K", -4540, 24980, -4540, 24980, 1, "\u00b0F", false),
		TC_KH_C("TC", "K-H", -2000, 5000, -2000, 5000, 1, "\u00b0C", true),
		TC_KH_F("TC", "K-H", -3280, 9320, -3280, 9320, 1, "\u00b0F", false),
		TC_E_C("TC", "E", -2700, 8000, -2700, 8000, 1, "\u00b0C", true),
		TC_E_F("TC", "E", -4540, 14720, -4540, 14720, 1, "\u00b0F", false),
		TC_J_C("TC", "J", -2000, 11000, -2000, 11000, 1, "\u00b0C", true),
		TC_J_F("TC", "J", -3280, 20120, -3280, 20120, 1, "\u00b0F", false),
		TC_T_C("TC", "T", -2700, 4000, -2700, 4000, 1, "\u00b0C", true),
		TC_T_F("TC", "T", -4540, 7520, -4540, 7520, 1, "\u00b0F", false),
		TC_N_C("TC", "N", -2700, 13000, -2700, 13000, 1, "\u00b0C", true),
		TC_N_F("TC", "N", -4540, 23720, -4540, 23720, 1, "\u00b0F", false),
		TC_W_C("TC", "W", 0, 23150, 0, 23150, 1, "\u00b0C", true),
		TC_W_F("TC", "W", 320, 41990, 320, 41990, 1, "\u00b0F", false),
		TC_L_C("TC", "L", -2000, 9000, -2000, 9000, 1, "\u00b0C", true),
		TC_L_F("TC", "L", -3280, 16520, -3280, 16520, 1, "\u00b0F", false),
		TC_U_C("TC", "U", -2000, 4000, -2000, 4000, 1, "\u00b0C", true),
		TC_U_F("TC", "U", -3280, 7520, -3280, 7520, 1, "\u00b0F", false),
		TC_WRE325_C("TC", "WRe3-25", 0, 23200, 0, 23200, 1, "\u00b0C", true),
		TC_WRE325_F("TC", "WRe3-25", 320, 42080, 320, 42080, 1, "\u00b0F", false),
		TC_PLATINEL_C("TC", "PLATINEL", 0, 13950, 0, 13950, 1, "\u00b0C", true),
		TC_PLATINEL_F("TC", "PLATINEL", 320, 25430, 320, 25430, 1, "\u00b0F", false),
		TC_PR2040_C("TC", "PR20-40", 0, 19000, 0, 19000, 1, "\u00b0C", true),
		TC_PR2040_F("TC", "PR20-40", 320, 34520, 320, 34520, 1, "\u00b0F", false),
		/**
		 * Kelvin ranges such as this one and J263B use the eight-argument constructor, so a single
		 * constant passes both Celsius and Fahrenheit lookups.
		 */
		TC_KPVSAU7FE("TC", "KpvsAu7Fe", 0, 3000, 0, 3000, 1, "K"),
		TC_NINIMO_C("TC", "NiNiMo", 0, 13100, 0, 13100, 1, "\u00b0C", true),
		TC_NINIMO_F("TC", "NiNiMo", 320, 23900, 320, 23900, 1, "\u00b0F", false),
		TC_WWRE26_C("TC", "WWRe26", 0, 23200, 0, 23200, 1, "\u00b0C", true),
		TC_WWRE26_F("TC", "WWRe26", 320, 42080, 320, 42080, 1, "\u00b0F", false),
		TC_N14_C("TC", "N14", 0, 13000, 0, 13000, 1, "\u00b0C", true),
		TC_N14_F("TC", "N14", 320, 23720, 320, 23720, 1, "\u00b0F", false),
		TC_XK_C("TC", "XK", -2000, 6000, -2000, 6000, 1, "\u00b0C", true),
		TC_XK_F("TC", "XK", -3280, 11120, -3280, 11120, 1, "\u00b0F", false),

		// ここからRTDタイプ。
		RTD_PT100_C("RTD", "Pt100", -2000, 8500, -2000, 8500, 1, "\u00b0C", true),
		RTD_PT100_F("RTD", "Pt100", -3280, 15620, -3280, 15620, 1, "\u00b0F", false),

		/**
		 * Two decimals here, so -15000 to 15000 means -150.00 to 150.00 °C.
		 */
		RTD_PT100H_C("RTD", "Pt100-H", -15000, 15000, -15000, 15000, 2, "\u00b0C",
				true),
		RTD_PT100H_F("RTD", "Pt100-H", -23800, 30200, -23800, 30200, 2, "\u00b0F",
				false),

		RTD_JPT100_C("RTD", "JPt100", -2000, 5500, -2000, 5500, 1, "\u00b0C", true),
		RTD_JPT100_F("RTD", "JPt100", -3280, 10220, -3280, 10220, 1, "\u00b0F", false),

		RTD_JPT100H_C("RTD", "JPt100-H", -15000, 15000, -15000, 15000, 2, "\u00b0C",
				true),
		RTD_JPT100H_F("RTD", "JPt100-H", -23800, 30200, -23800, 30200, 2, "\u00b0F",
				false),

		RTD_CU10GE_C("RTD", "Cu10GE", -2000, 3000, -2000, 3000, 1, "\u00b0C", true),
		RTD_CU10GE_F("RTD", "Cu10GE", -3280, 5720, -3280, 5720, 1, "\u00b0F", false),

		RTD_CU10LN_C("RTD", "Cu10LN", -2000, 3000, -2000, 3000, 1, "\u00b0C", true),
		RTD_CU10LN_F("RTD", "Cu10LN", -3280, 5720, -3280, 5720, 1, "\u00b0F", false),

		
		RTD_CU10WEED_C("RTD", "Cu10WEED", -2000, 3000, -2000, 3000, 1, "\u00b0C", true),
		RTD_CU10WEED_F("RTD", "Cu10WEED", -3280, 5720, -3280, 5720, 1, "\u00b0F", false),

		RTD_CU10BAILEY_C("RTD", "Cu10BAILEY", -2000, 3000, -2000, 3000, 1, "\u00b0C", true),
		RTD_CU10BAILEY_F("RTD", "Cu10BAILEY", -3280, 5720, -3280, 5720, 1, "\u00b0F", false),

		RTD_CU10A392_C("RTD", "Cu10a392", -2000, 3000, -2000, 3000, 1, "\u00b0C", true),
		RTD_CU10A392_F("RTD", "Cu10a392", -3280, 5720, -3280, 5720, 1, "\u00b0F", false),

		RTD_CU10A393_C("RTD", "Cu10a393", -2000, 3000, -2000, 3000, 1, "\u00b0C", true),
		RTD_CU10A393_F("RTD", "Cu10a393", -3280, 5720, -3280, 5720, 1, "\u00b0F", false),

		RTD_CU25_C("RTD", "Cu25", -2000, 3000, -2000, 3000, 1, "\u00b0C", true),
		RTD_CU25_F("RTD", "Cu25", -3280, 5720, -3280, 5720, 1, "\u00b0F", false),

		RTD_CU53_C("RTD", "Cu53", -500, 1500, -500, 1500, 1, "\u00b0C", true),
		RTD_CU53_F("RTD", "Cu53", -580, 3020, -580, 3020, 1, "\u00b0F", false),

		RTD_CU100_C("RTD", "Cu100", -500, 1500, -500, 1500, 1, "\u00b0C", true),
		RTD_CU100_F("RTD", "Cu100", -580, 3020, -580, 3020, 1, "\u00b0F", false),

		RTD_J263B("RTD", "J263B", 0, 3000, 0, 3000, 1, "K"),
		RTD_NI100SAMA_C("RTD", "Ni100SAMA", -2000, 2500, -2000, 2500, 1, "\u00b0C", true),
		RTD_NI100SAMA_F("RTD", "Ni100SAMA", -3280, 4820, -3280, 4820, 1, "\u00b0F", false),

		RTD_NI100DIN_C("RTD", "Ni100DIN", -600, 1800, -600, 1800, 1, "\u00b0C", true),
		RTD_NI100DIN_F("RTD", "Ni100DIN", -760, 3560, -760, 3560, 1, "\u00b0F", false),

		RTD_NI120_C("RTD", "Ni120", -700, 2000, -700, 2000, 1, "\u00b0C", true),
		RTD_NI120_F("RTD", "Ni120", -940, 3920, -940, 3920, 1, "\u00b0F", false),

		RTD_PT25_C("RTD", "Pt25", -2000, 5500, -2000, 5500, 1, "\u00b0C", true),
		RTD_PT25_F("RTD", "Pt25", -3280, 10220, -3280, 10220, 1, "\u00b0F", false),

		RTD_PT50_C("RTD", "Pt50", -2000, 5500, -2000, 5500, 1, "\u00b0C", true),
		RTD_PT50_F("RTD", "Pt50", -3280, 10220, -3280, 10220, 1, "\u00b0F", false),

		RTD_PT200WEED_C("RTD", "Pt200WEED", -1000, 2500, -1000, 2500, 1, "\u00b0C", true),
		RTD_PT200WEED_F("RTD", "Pt200WEED", -1480, 4820, -1480, 4820, 1, "\u00b0F", false),

		RTD_CU10G_C("RTD", "Cu10G", -2000, 2000, -2000, 2000, 1, "\u00b0C", true),
		RTD_CU10G_F("RTD", "Cu10G", -3280, 3920, -3280, 3920, 1, "\u00b0F", false),

		RTD_CU50G_C("RTD", "Cu50G", -2000, 2000, -2000, 2000, 1, "\u00b0C", true),
		RTD_CU50G_F("RTD", "Cu50G", -3280, 3920, -3280, 3920, 1, "\u00b0F", false),

		RTD_CU100G_C("RTD", "Cu100G", -2000, 2000, -2000, 2000, 1, "\u00b0C", true),
		RTD_CU100G_F("RTD", "Cu100G", -3280, 3920, -3280, 3920, 1, "\u00b0F", false),

		RTD_PT46G_C("RTD", "Pt46G", -2000, 5500, -2000, 5500, 1, "\u00b0C", true),
		RTD_PT46G_F("RTD", "Pt46G", -3280, 10220, -3280, 10220, 1, "\u00b0F", false),

		RTD_PT100G_C("RTD", "Pt100G", -2000, 6000, -2000, 6000, 1, "\u00b0C", true),
		RTD_PT100G_F("RTD", "Pt100G", -3280, 11120, -3280, 11120, 1, "\u00b0F", false),

		// 4線式でのみ使用可
		RTD_PT500_C("RTD", "Pt500", -2000, 8500, -2000, 8500, 1, "\u00b0C", true, RTD_SENSITIVE.WIRE4_ONLY),
		/**
		 * These four-wire constants chain to the Celsius-flag constructor, then replace the
		 * ANY_RTD mark it sets with WIRE4_ONLY, the only value isUnavailableRtd rejects.
		 */
		RTD_PT500_F("RTD", "Pt500", -3280, 15620, -3280, 15620, 1, "\u00b0F", false, RTD_SENSITIVE.WIRE4_ONLY),

		RTD_PT1000_C("RTD", "Pt1000", -2000, 8500, -2000, 8500, 1, "\u00b0C", true, RTD_SENSITIVE.WIRE4_ONLY),
		RTD_PT1000_F("RTD", "Pt1000", -3280, 15620, -3280, 15620, 1, "\u00b0F", false, RTD_SENSITIVE.WIRE4_ONLY),

		// ここはDI
		DI_LEVEL("DI", "Level", 0, 1, 0, 1, 0, ""),
		DI_DI("DI", "DI", 0, 1, 0, 1, 0, ""),
		
		// ここからOHMタイプ
		OHM_20("OHM", "20ohm", 0, 20000, 0, 20000, 3, "\u03a9"),
		/**
		 * OHM_200 and OHM_2000 share the 0 to 20000 limits and differ only by decPoint, reading
		 * 200.00 and 2000.0 Ω.
		 */
		OHM_200("OHM", "200ohm", 0, 20000, 0, 20000, 2, "\u03a9"),
		OHM_2000("OHM", "2000ohm", 0, 20000, 0, 20000, 1, "\u03a9"),

		// ここからMAタイプ(通常CHとGS CHが混在)。
		MA_CURRENT_0_20("Current", "0-20mA", 0, 20000, 0, 20000, 3, "mA", AIType.CURRENT),

		// ここはGS
		MA_GS_4_20MA("GS", "4-20mA", 3200, 20800, 4000, 20000, 3, "mA", AIType.CURRENT),
		/**
		 * Only the last three constants have the CURRENT channel type, so with isVoltAiType false
		 * the lookups see just these; MA_GS_4_20MA shows 3.200 to 20.800 mA but starts at 4.000 to
		 * 20.000 mA.
		 */
		MA_SKIP("Skip", "", 0, 0, 0, 0, 0, "", AIType.CURRENT); // 該当チャネルなしの場合のダミー

		/**
		 * Field initializers run before any constructor body, so constants not given a channel
		 * type stay VOLT and those not given a sensitivity stay NA.
		 */
		private AIType aitype = AIType.VOLT;
		private RTD_SENSITIVE rtdSensitive = RTD_SENSITIVE.NA;
		private VOLT_SENSITIVE voltSensitive = VOLT_SENSITIVE.NA;
		// input > range のようにリスト表示したい場合の、inputに相当するテキスト
		private String input;
		// displayされるrange
		private String range;
		// display upper
		private int upper;
		// display lower
		private int lower;
		// initialized with upper of Int
		private int initialUpper;
		// initialized with lower of int
		private int initialLower;
		// 小数点位置。
		private int decPoint;
		// 各単位。
		private String unit;
		
		// TCタイプの場合、CとFを別にするためのフラグ
		private boolean isForUseTempUnit;
		/**
		 * While isForUseTempUnit is true the constant passes both temperature choices; only the
		 * constructors taking a Celsius flag set it false, and only then does this flag decide.
		 */
		private boolean isCelsius;

		/**
		 * Arguments come as lower, upper, then initial lower, initial upper; the constant passes
		 * either temperature choice and keeps the VOLT type and NA sensitivities.
		 */
		RangeInfo(String input, String range, int lower, int upper,
				int iniLower, int iniUpper, int dec, String unit) {
			this.input = input;
			this.range = range;
			this.upper = upper;
			this.lower = lower;
			this.initialUpper = iniUpper;
			this.initialLower = iniLower;
			this.decPoint = dec;
			this.unit = unit;

			this.isForUseTempUnit = true;
		}

		/**
		 * Same as the eight-argument constructor but also sets the channel type; only the three
		 * current-type constants use it.
		 */
		RangeInfo(String input, String range, int lower, int upper,
				int iniLower, int iniUpper, int dec, String unit, AIType aitype) {
			this.input = input;
			this.range = range;
			this.upper = upper;
			this.lower = lower;
			this.initialUpper = iniUpper;
			this.initialLower = iniLower;
			this.decPoint = dec;
			this.unit = unit;
			this.isForUseTempUnit = true;
			this.aitype = aitype;
		}

		/**
		 * Constructor for unit-specific temperature ranges; besides the Celsius flag it marks RTD
		 * inputs ANY_RTD and Volt inputs ANY_VOLT, which the availability checks treat the same as
		 * NA.
		 */
		RangeInfo(String input, String range, int lower, int upper,
				int iniLower, int iniUpper, int dec, String unit,
				boolean isCelsius) {
			this.input = input;
			this.range = range;
			this.upper = upper;
			this.lower = lower;
			this.initialUpper = iniUpper;
			this.initialLower = iniLower;
			this.decPoint = dec;
			this.isCelsius = isCelsius;
			this.unit = unit;
			this.isForUseTempUnit = false;

			if (input.equals("RTD")) {
				rtdSensitive = RTD_SENSITIVE.ANY_RTD;
			} else if (input.equals("Volt")) {
				voltSensitive = VOLT_SENSITIVE.ANY_VOLT;
			}
		}

		/**
		 * @return the input(RTDやOHMやVolt)
		 */
		public String getInput() {
			return input;
		}

		/**
		 * @return the range(Pt100や20V)
		 */
		public String getRange() {
			return range;
		}

		/**
		 * テキスト表示用のRange。 rangeが数字+ohmの場合、ohmを”Ω”に置換して返す。それ以外はgetRange()と同じ。
		 */
		public String getRangeForDisplay() {
			// find with an end-anchored pattern rewrites only text ending in digits plus "ohm":
			// "200ohm" becomes "200Ω", while "Pt100" comes back unchanged.
			return Pattern.compile("\\d+ohm$").matcher(range).find() ? // 100ohmの様に数字+ohmの場合
			range.replaceAll("ohm$", "\u03a9") // ohmをΩに置換
					: range; // それ以外の場合はそのまま
		}

		/**
		 * @return the upper
		 */
		public int getUpper() {
			return upper;
		}

		/**
		 * @return the lower
		 */
		public int getLower() {
			return lower;
		}

		/**
		 * @return the initialUpper
		 */
		public int getInitialUpper() {
			return initialUpper;
		}

		/**
		 * @return the initialLower
		 */
		public int getInitialLower() {
			return initialLower;
		}

		/**
		 * @return the decPoint
		 */
		public int getDecPoint() {
			return decPoint;
		}

		/**
		 * True for constants that ignore the temperature unit and for Celsius-flagged ones; TC_K_F
		 * gives false, VOLT_2V true.
		 */
		public boolean isForCelsius() {
			return isForUseTempUnit || isCelsius;
		}

		public boolean isForFahrenheit() {
			return isForUseTempUnit || !isCelsius;
		}

		/**
		 * Delegates to the matching unit test, so a temperature constant passes only for its own
		 * unit and any other constant passes for both.
		 */
		public boolean isForTemp(boolean isCelsiusFromTemp) {
			return isCelsiusFromTemp ? isForCelsius() : isForFahrenheit();
		}

		/**
		 * true keeps only VOLT constants, false keeps only the three CURRENT ones.
		 */
		public boolean isForAiType(boolean isVoltAiType) {
			return isVoltAiType ? aitype == AIType.VOLT
					: aitype == AIType.CURRENT;
		}

		/**
		 * @return the unit
		 */
		public String getUnit() {
			return unit;
		}

		/**
		 * True only for a WIRE4_ONLY RTD range when wiring is not four-wire; RTD_PT500_C with
		 * false gives true, RTD_PT100_C always gives false.
		 */
		public boolean isUnavailableRtd(boolean isRTD4Wire) {
			return input.equals("RTD")
					&& rtdSensitive == RTD_SENSITIVE.WIRE4_ONLY && !isRTD4Wire;
		}

		/**
		 * True only for VOLT_100V when high-speed mode is off.
		 */
		public boolean isUnavailableVolt(boolean isHighSpeed) {
			return input.equals("Volt")
					&& voltSensitive == VOLT_SENSITIVE.HIGHSPEED_ONLY
					&& !isHighSpeed;
		}

		/**
		 * Chains to the eight-argument constructor, so the constant ignores the temperature unit,
		 * then sets its volt sensitivity.
		 */
		RangeInfo(String input, String range, int lower, int upper,
				int iniLower, int iniUpper, int dec, String unit,
				VOLT_SENSITIVE voltSensitive) {

			this(input, range, lower, upper, iniLower, iniUpper, dec, unit);
			this.voltSensitive = voltSensitive;

		}

		RangeInfo(String input, String range, int lower, int upper,
				int iniLower, int iniUpper, int dec, String unit,
				boolean isCelsius, RTD_SENSITIVE rtdSensitive) {

			this(input, range, lower, upper, iniLower, iniUpper, dec, unit,
					isCelsius);
			this.rtdSensitive = rtdSensitive;

		}

		/**
		 * Collects, in declaration order, every constant with the given input passing the
		 * temperature and channel-type tests, with no availability check; a null or unknown input
		 * yields an empty list. "GS" with isVoltAiType true gives GS_042V and GS_15V, with false
		 * only MA_GS_4_20MA.
		 */
		public static List<RangeInfo> getRangeInfoList(String input2,
				boolean isCelsiusFromTemp, boolean isVoltAiType) {

			List<RangeInfo> ret = new ArrayList<RangeInfo>();
			
			for (RangeInfo info : RangeInfo.values()) {
				if (info.input.equals(input2)) {
					if(info.isForTemp(isCelsiusFromTemp) && info.isForAiType(isVoltAiType)){
						ret.add(info);
					}
				}
			}
			return ret;
		}

		/**
		 * Adds the availability checks: "RTD", Celsius, voltage type and isPt100_4wire false
		 * leaves out RTD_PT500_C and RTD_PT1000_C.
		 */
		public static List<RangeInfo> getRangeInfoList(String input2,
				boolean isCelsiusFromTemp, boolean isVoltAiType,
				boolean isPt100_4wire, boolean isHighSpeed) {

			List<RangeInfo> ret = new ArrayList<RangeInfo>();
			
			for (RangeInfo info : RangeInfo.values()) {
				if (info.input.equals(input2)) {
					if(info.isForTemp(isCelsiusFromTemp) 
							&& info.isForAiType(isVoltAiType)
							&& !info.isUnavailableRtd(isPt100_4wire) 
							&& !info.isUnavailableVolt(isHighSpeed)){
						ret.add(info);
					}
				}
			}
			return ret;
		}

		/**
		 * 与えられたinputとrangeとaitypeに対して適切なRangeInfoを見つけ出す。
		 * 
		 * @param isVoltAiType trueならばVoltタイプ、falseならMAタイプ
		 */
		public static RangeInfo getElem(String input2, String range2,
				boolean isCelsiusFromTemp, boolean isVoltAiType) {
			// Unlike getInfoFromRange it also tests the channel type and keeps a null range as is,
			// which matches nothing and returns null; "Skip", "" and false return MA_SKIP.
			for (RangeInfo info : RangeInfo.values()) {
				if (info.input.equals(input2) && info.range.equals(range2)) {
					if(info.isForTemp(isCelsiusFromTemp) && info.isForAiType(isVoltAiType)){
						return info;
					}
				}
			}
			// 該当なし
			return null;
		}
	}

	/**
	 * Only HIGHSPEED_ONLY restricts availability; NA and ANY_VOLT act alike.
	 */
	private static enum VOLT_SENSITIVE {
		NA, HIGHSPEED_ONLY, ANY_VOLT;
	}

	private static enum RTD_SENSITIVE {
		NA, WIRE4_ONLY, ANY_RTD;
	}
	
	private static enum AIType {
		VOLT, CURRENT;
	}
}
