package com.seldatec.valuepicker;

import android.content.res.Resources;
import android.util.TypedValue;

/**
 * Unit conversions for the value picker, at the screen's density and font scale.
 */
public class ValuePickerUtils {

	static int dp2px(int dp) {
		// Uses the system's display metrics, not the app's resources.
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics()));
	}

	static int sp2px(int sp) {
		// Scales by the font scale as well as by density.
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, Resources.getSystem().getDisplayMetrics()));
	}

	/** Rounds half up to the given number of decimals, e.g. 2.46 to one decimal gives 2.5. */
	static float roundFloat(float value, int decimals) {
		double scale = Math.pow(10, decimals);
		// Math.round returns a long, and halves round up: 2.45 to one decimal gives 25 / 10.0 =
		// 2.5.
		return (float) (Math.round(value * scale) / scale);
	}
}
