/*
 * Converts dp to whole pixels, rounding to nearest: 15 dp at density 1.5 is 22.5, plus 0.5 gives
 * 23.
 */
package net.it577.decorate.util;

import android.content.Context;

public class DipPx {

	/** dp转px */
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}
}
