/*
 * Converts between decimal strings and integers scaled by a power of ten, and builds
 * mantissa–exponent strings. A value with decpos digits after the point is stored as
 * value×10^decpos, rounded, and formatted back with exactly decpos decimals. The exponent form
 * joins such a mantissa, an E and a signed, zero-padded exponent.
 */
package com.selrato.gm.mobiletool;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ValueFormatUtil {

	public static int decalcExpValue(String valStr, int decpos) {
		// Example: "1.23" with decpos 2 gives 123.0, rounded to 123; deformatValueString returns
		// the same number as the text "123".
		return((int)Math.round(Double.parseDouble(valStr) * Math.pow(10, decpos)));
	}
	
	public static String deformatValueString(String valStr, int decpos) {
		return(String.format(Locale.US, "%d", Math.round(Double.parseDouble(valStr) * Math.pow(10, decpos))));
	}
	
	public static String formatValueString(int val, int decpos) {
			// The doubled percent yields a format such as "%.2f", so formatValueString(123, 2)
			// gives "1.23".
			String formatStr = String.format(Locale.US, "%%.%df", decpos);
			return(String.format(Locale.US, formatStr, val * Math.pow(10, -decpos)));
	}
	
	public static String formatSignedExpString(int expoValue, int expoDigits) {
		// Width expoDigits + 1 leaves room for the sign: expoValue 3 with 2 digits gives "+03",
		// and -1 gives "-01".
		String numFormatStr = String.format(Locale.US, "%%+0%dd", expoDigits + 1);
		return(String.format(numFormatStr, expoValue));
	}
	
	public static String formatExpValueString(int baseValue, int baseDecpos, int expoValue, int expoDigits) {
		return(String.format("%sE%s", formatValueString(baseValue, baseDecpos), formatSignedExpString(expoValue, expoDigits)));
	}
	
	public static String normalizeValueString(double val, int decimalDigits){
		String formatStr = String.format(Locale.US, "%%.0%df", decimalDigits);
		return(String.format(Locale.US, formatStr, val));
	}
	
	public static double calcExpValue(int man, int decpos){
		return(man * Math.pow(10, -decpos));
	}
	
	/**
	 * Returns "" when valueStr does not match mantissa E exponent. The mantissa scaling rounds.
	 * For example, "1.5E+3" with baseDecpos 1 and expDecpos 2 gives "1.5E+03".
	 */
	public static String getNormalizedExpValueString(String valueStr, int baseDecpos, int expDecpos) {
		String value = "";
		Pattern p = Pattern.compile("([-\\d.]+)E([-+\\d]+)");
		Matcher m = p.matcher(valueStr);
		if (m.matches()) {
			double baseValue = Double.parseDouble(m.group(1));
			int expoValue = Integer.parseInt(m.group(2).replace("+", ""), 10);
			// Math.round rounds halves upward, so "-2.25E-1" with baseDecpos 1 scales to -22.5,
			// rounds to -22 and gives "-2.2E-01".
			value = ValueFormatUtil.formatExpValueString((int)Math.round(baseValue * Math.pow(10, baseDecpos)), baseDecpos, expoValue, expDecpos);			
		}
		return(value);
	}
}
