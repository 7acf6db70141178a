package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.service.CommonDataLoaderService;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.ss_star_1493721512892_96006.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.function.BooleanSupplier;

import voipswitch.VoipSwitch;

/**
 * The app's start, with Robolectric as its host: runs the switch replacement (stubs/server) on
 * loopback, points the settings at it with its account 1001, runs the services as the host would,
 * launches StartUpActivtiy with the permissions granted through the host, follows it to
 * RootActivity and prints what the screen shows. Not in the normal test run: mvn -B -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    static final String[] PERMISSIONS = {Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_PHONE_NUMBERS,
            Manifest.permission.READ_CONTACTS, Manifest.permission.GET_ACCOUNTS, Manifest.permission.RECEIVE_BOOT_COMPLETED,
            Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE, Manifest.permission.RECORD_AUDIO};
    public static ServiceController<DialerService> service;

    @Test
    public void start() throws Exception {
        VoipSwitch voipSwitch = new VoipSwitch();
        voipSwitch.start(0, 0);
        try {
            RootActivity root = startApp(voipSwitch);
            StringBuilder screen = new StringBuilder("RootActivity, ").append(root.getTabWidget().getTabCount())
                    .append(" tabs, current: ").append(root.getTabHost().getCurrentTabTag()).append('\n');
            describe(root.getWindow().getDecorView(), screen);
            System.out.println(screen);
        } finally {
            stop(voipSwitch);
        }
    }

    /** Points the settings at the switch replacement with its account 1001 and runs DialerService, which registers. */
    public static ServiceController<DialerService> register(VoipSwitch voipSwitch, String password) {
        RuntimeEnvironment.getApplication().getSharedPreferences("MobileDialer", 0).edit()
                .putString("provisioning_address", "127.0.0.1:" + voipSwitch.provisioningPort())
                .putString("op_code", "100").putString("username", "1001").putString("password", password).commit();
        return Robolectric.buildService(DialerService.class).create();
    }

    /** Binding to DialerService hands over the running service, as ServiceBinder expects. */
    private static void bindService() {
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), DialerService.class), service.get().onBind(null));
    }

    /** RootActivity showing its tabs, bound to a DialerService (service) that has not registered. */
    public static RootActivity tabHost() {
        return tabHost(Robolectric.buildService(DialerService.class).create());
    }

    /** RootActivity showing its tabs, bound to the given DialerService. */
    public static RootActivity tabHost(ServiceController<DialerService> running) {
        service = running;
        bindService();
        RootActivity root = Robolectric.buildActivity(RootActivity.class).setup().get();
        // the service's operator name ends the splash and shows the tabs
        LocalBroadcastManager.getInstance(root).sendBroadcast(new Intent("splash_intent").putExtra("operator_name", "op"));
        shadowOf(Looper.getMainLooper()).idle();
        return root;
    }

    /** Returns RootActivity once it shows its tabs and the registration the switch gave. */
    public static RootActivity startApp(VoipSwitch voipSwitch) throws InterruptedException {
        service = register(voipSwitch, "pass1001");
        bindService();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);

        StartUpActivtiy start = Robolectric.buildActivity(StartUpActivtiy.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(start).getNextStartedActivity();
        RootActivity root = Robolectric.buildActivity(RootActivity.class, next).setup().get();
        // the other service RootActivity starts, run as the host would
        Robolectric.buildService(CommonDataLoaderService.class).create().startCommand(0, 1);
        await(() -> SIPProvider.registered && voipSwitch.registered.containsKey("1001") && root.getTabWidget().getTabCount() == 5
                && ((TextView) root.findViewById(R.id.info)).length() > 0 && registeredIcon(root.findViewById(R.id.registration_status)));
        return root;
    }

    public static void stop(VoipSwitch voipSwitch) throws Exception {
        if (service != null) service.destroy();
        voipSwitch.stop();
    }

    /** Taps the more tab, then the item at this position of its list; returns the screen the item starts. */
    public static Intent openMoreItem(RootActivity root, int position) {
        root.getTabWidget().getChildTabViewAt(4).performClick();
        ListView items = root.getTabHost().getCurrentView().findViewById(R.id.more_list);
        items.getAdapter().getView(position, null, items).performClick();
        return shadowOf((Activity) items.getContext()).getNextStartedActivity();
    }

    /** Waits up to 20 s for what the app's threads and the loopback servers do, running the main looper meanwhile. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    static boolean registeredIcon(View status) {
        return shadowOf(status.getBackground()).getCreatedFromResId() == R.drawable.active;
    }

    /** The shown texts, and the registration icon's state. */
    static void describe(View view, StringBuilder screen) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view.getId() == R.id.registration_status) {
            screen.append("[registration: ").append(registeredIcon(view) ? "registered" : "not registered").append("]\n");
        } else if (view instanceof TextView && ((TextView) view).length() > 0) {
            screen.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) describe(((ViewGroup) view).getChildAt(i), screen);
        }
    }
}
