/*
 * Caches a Context's Resources for static access; getResources returns null until init runs, and
 * each init replaces the cached value.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.content.res.Resources;

public final class ResourcesHolder {
	private static Resources resources;

	public static Resources getResources() {
		return resources;
	}

	public static void init(final Context context) {
		resources = context.getResources();
	}
}
