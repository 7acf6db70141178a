/*
 * Saves the IP fetch time as a long under "IP_FETCH_TIME" in a private preferences file named
 * after the package. init must run first, and later init calls keep the first SharedPreferences.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.content.SharedPreferences;

public final class PrefsHelper {
	private static SharedPreferences prefs;

	public static void init(final Context context) {
		if(PrefsHelper.prefs == null)
			PrefsHelper.prefs = context.getSharedPreferences(context.getPackageName(), 0);
	}

	public static void saveIpFetchTime(final long fetchTime) {
		final SharedPreferences.Editor editor = PrefsHelper.prefs.edit();
		editor.putLong("IP_FETCH_TIME", fetchTime);
		editor.apply();
	}
}
