package ch.nzz.ebalance.helpers;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Lets a field hold only a number within [min, max]. Digits with one decimal separator (',' or
 * '.') are taken; an edit that would leave anything else or a value out of range is dropped. An
 * empty field stays allowed. The bounds are read as double, so they may exceed the int range.
 */
public class InputFilterMinMax implements InputFilter {

	private final double min;
	private final double max;

	public InputFilterMinMax(String min, String max) {
		this.min = Double.parseDouble(min);
		this.max = Double.parseDouble(max);
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
				+ dest.subSequence(dend, dest.length());
		if (result.length() == 0) {
			return null;
		}
		if (result.matches("\\d+([.,]\\d*)?")) {
			double value = Double.parseDouble(result.replace(',', '.'));
			if (value >= min && value <= max) {
				return null;
			}
		}
		return "";
	}
}
