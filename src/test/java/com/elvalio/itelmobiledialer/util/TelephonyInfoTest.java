package com.elvalio.itelmobiledialer.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.telephony.CellInfo;
import android.telephony.CellSignalStrength;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.SignalStrengthBuilder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import app.sim.SimInfo;

@RunWith(RobolectricTestRunner.class)
public class TelephonyInfoTest {
	@Test
	public void signupReadsTheSimNumber() {
		Context context = RuntimeEnvironment.getApplication();
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("+8801712345678");

		assertEquals(Collections.singletonList("+8801712345678"), TelephonyInfo.getInstance(context).getPhoneNumbers());
		assertEquals("Mobile Dialer", context.getString(com.elvalio.mobiledialer.ss_star_1493721512892_96006.R.string.app_name));
	}

	/** Two SIMs, and the radios' cell list starts with a neighbour cell: each SIM reports its own signal. */
	@Test
	public void eachSimReportsItsOwnSignal() {
		Application application = RuntimeEnvironment.getApplication();
		shadowOf(application).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
		TelephonyManager telephony = application.getSystemService(TelephonyManager.class);
		SubscriptionInfo[] sims = new SubscriptionInfo[2];
		for (int slot = 0; slot < 2; slot++) {
			sims[slot] = SubscriptionInfoBuilder.newBuilder().setId(slot + 1).setSimSlotIndex(slot).setCarrierName("Carrier " + slot).buildSubscriptionInfo();
			TelephonyManager sim = ReflectionHelpers.callConstructor(TelephonyManager.class, ClassParameter.from(Context.class, application), ClassParameter.from(int.class, slot + 1));
			List<CellSignalStrength> strength = Collections.singletonList(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-90 - 10 * slot).build());
			shadowOf(sim).setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(strength).build());
			shadowOf(telephony).setTelephonyManagerForSubscriptionId(slot + 1, sim);
		}
		shadowOf(application.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfoList(Arrays.asList(sims));
		shadowOf(telephony).setAllCellInfo(Arrays.<CellInfo>asList(
				CellInfoLteBuilder.newBuilder().setRegistered(false).setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-120).build()).build(),
				CellInfoLteBuilder.newBuilder().setRegistered(true).setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-90).build()).build(),
				CellInfoLteBuilder.newBuilder().setRegistered(true).setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-100).build()).build()));

		List<SimInfo> infos = app.telephony.TelephonyInfo.INSTANCE.getSimInfos(application);
		assertEquals(-90, infos.get(0).getSignal());
		assertEquals(-100, infos.get(1).getSignal());
	}
}
