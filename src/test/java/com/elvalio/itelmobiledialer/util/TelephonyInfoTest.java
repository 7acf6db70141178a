package com.elvalio.itelmobiledialer.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TelephonyInfoTest {
	@Test
	public void signupReadsTheSimNumber() {
		Context context = RuntimeEnvironment.getApplication();
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("+8801712345678");

		assertEquals(Collections.singletonList("+8801712345678"), TelephonyInfo.getInstance(context).getPhoneNumbers());
		assertEquals("Mobile Dialer", context.getString(com.elvalio.mobiledialer.ss_star_1493721512892_96006.R.string.app_name));
	}
}
