/*
 * Looks up string resources through a Context stored by init; getString returns an empty string
 * before init runs or after clear.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.Context;

public final class StringResources {
	public static String getString(final int id) {
		return appContext != null ? appContext.getString(id) : "";
	}

	public static void init(final Context appContext) {
		StringResources.appContext = appContext;
	}

	public static void clear() {
		appContext = null;
	}

	private static Context appContext;
}
