package com.elvalio.itelmobiledialer.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {
	@Test
	public void exitBroadcastFromTheOtherBusClosesTheScreen() {
		// BaseActivity listened on broadcast.LocalBroadcast, AboutActivity sends on LocalBroadcastManager.
		BaseActivity screen = Robolectric.buildActivity(BaseActivity.class).create().get();
		LocalBroadcastManager.getInstance(screen).sendBroadcast(new Intent("splash_intent"));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(screen.isFinishing());

		LocalBroadcastManager.getInstance(screen).sendBroadcast(new Intent("splash_intent").putExtra("exit", ""));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen.isFinishing());
	}
}
