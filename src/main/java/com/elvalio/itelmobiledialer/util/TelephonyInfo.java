package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;
import java.util.ArrayList;

public final class TelephonyInfo {

	private static TelephonyInfo instance;

	private String line1Number;
	private String line2Number;

	private TelephonyInfo() {
	}

	public static TelephonyInfo getInstance(Context context) {

		// Numbers are read only on the first call; later calls return the cached instance whatever
		// context they pass.
		if (instance == null) {
			instance = new TelephonyInfo();
			TelephonyManager tMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

			instance.line1Number = tMgr.getLine1Number();

			instance.line2Number = null;

			try {
				// Slot 0 is read by reflection only when the plain call returned null or empty.
				if (instance.line1Number == null || instance.line1Number.length() == 0)
					instance.line1Number = invokeSimMethod(0, context, "getLine1NumberGemini");
				instance.line2Number = invokeSimMethod(1, context, "getLine1NumberGemini");

			} catch (GeminiMethodNotFoundException e) {
				e.printStackTrace();

				try {
					if (instance.line1Number == null || instance.line1Number.length() == 0)
						instance.line1Number = invokeSimMethod(0, context, "getLine1Number");
					instance.line2Number = invokeSimMethod(1, context, "getLine1Number");
				} catch (GeminiMethodNotFoundException e1) {
					e1.printStackTrace();
				}
			}
		}

		return instance;
	}

	private static String invokeSimMethod(final int slotId, Context context, final String predictedMethodName) throws GeminiMethodNotFoundException {

		String result = null;
		TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			// The method is looked up on the runtime TelephonyManager class, so a public method
			// present only on that class can be found.
			final Class<?> clazz = Class.forName(telephony.getClass().getName());

			final Method method = clazz.getMethod(predictedMethodName, int.class);

			final Object o = method.invoke(telephony, slotId);
			if (o != null)
				result = o.toString();
		} catch (Exception ex) {
			ex.printStackTrace();
			// Every reflective error, including one thrown inside the invoked method, becomes
			// GeminiMethodNotFoundException so the caller can fall back.
			throw new GeminiMethodNotFoundException(predictedMethodName);
		}

		return result;
	}

	public final ArrayList<String> getPhoneNumbers() {
		final ArrayList<String> simNumbers = new ArrayList<String>();

		if (line1Number != null && line1Number.length() != 0)
			simNumbers.add(line1Number);
		if (line2Number != null && line2Number.length() != 0)
			simNumbers.add(line2Number);

		// Returns null rather than an empty list when no number was found, so callers must check
		// for null.
		return simNumbers.size() == 0 ? null : simNumbers;
	}

	private static class GeminiMethodNotFoundException extends Exception {

		private static final long serialVersionUID = -996812356902545308L;

		public GeminiMethodNotFoundException(String info) {
			super(info);
		}
	}
}
