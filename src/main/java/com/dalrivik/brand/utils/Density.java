package com.dalrivik.brand.utils;

import android.content.Context;

/**
 * dp to px conversion; initDensity must run first.
 */
public class Density {

	private static float density = 1f;

	public static void initDensity(Context context) {
		density = context.getResources().getDisplayMetrics().density;
	}

	public static int getPx(int dp) {
		return (int) (dp * density + 0.5f);
	}
}
