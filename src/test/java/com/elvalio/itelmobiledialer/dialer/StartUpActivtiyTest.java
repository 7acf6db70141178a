package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import com.elvalio.mobiledialer.ss_star_1493721512892_96006.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import voipswitch.VoipSwitch;

@RunWith(RobolectricTestRunner.class)
public class StartUpActivtiyTest {
    static final String[] FIRST_STEPS = {Manifest.permission.POST_NOTIFICATIONS,
            Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.READ_CONTACTS};

    @Test
    public void grantedPermissionsOpenTheTabHostWithTheSwitchsRegistration() throws Exception {
        VoipSwitch voipSwitch = new VoipSwitch();
        voipSwitch.start(0, 0);
        try {
            RootActivity root = AppStart.startApp(voipSwitch);
            assertEquals(5, root.getTabWidget().getTabCount());
            assertTrue(AppStart.registeredIcon(root.findViewById(R.id.registration_status)));
            assertEquals(root.getString(R.string.balance_colon) + "50.00 USD", ((TextView) root.findViewById(R.id.info)).getText().toString());
        } finally {
            AppStart.stop(voipSwitch);
        }
    }

    @Test
    public void permissionDeniedForGoodAsksToOpenSettings() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(FIRST_STEPS);
        StartUpActivtiy start = Robolectric.buildActivity(StartUpActivtiy.class).setup().get();
        // Dexter asks from its own transparent activity; the user denies there.
        Intent dexterIntent = shadowOf(start).getNextStartedActivity();
        Activity dexter = Robolectric.buildActivity(activityClass(dexterIntent), dexterIntent).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(dexter).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        dexter.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(start.getString(R.string.go_to_settings), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(start).getNextStartedActivityForResult();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.intent.getAction());
        assertEquals(1037, settings.requestCode);
    }

    @SuppressWarnings("unchecked")
    static Class<Activity> activityClass(Intent intent) {
        try {
            return (Class<Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
