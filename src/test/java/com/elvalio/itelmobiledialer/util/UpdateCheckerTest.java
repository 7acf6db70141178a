package com.elvalio.itelmobiledialer.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.dialer.AboutActivity;
import com.elvalio.itelmobiledialer.dialer.AppStart;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.mobiledialer.app.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The update prompt from the switch's config (a newer dialerVersion). */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {
    @Before
    public void newerVersion() {
        StunInfo config = SIPProvider.getConfig();
        config.dialerVersion = new ByteArray("9.0.0");
        config.autoUpdateUrl = "http://127.0.0.1/update";
    }

    @After
    public void resetConfig() {
        SIPProvider.getConfig().reset();
    }

    @Test
    public void aMandatoryUpdateLeavesNoWayOut() {
        SIPProvider.getConfig().mandatoryAutoUpdate = true;
        Robolectric.setupActivity(AboutActivity.class);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(View.GONE, dialog.findViewById(R.id.dont_update_button).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.dont_ask_again_button).getVisibility());
        assertFalse(org.robolectric.Shadows.shadowOf(dialog).isCancelable());
    }

    @Test
    public void anOptionalUpdateKeepsDontAskAgain() {
        AboutActivity activity = Robolectric.setupActivity(AboutActivity.class);
        UpdateChecker.showUpdateDialog(activity, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) dialog.findViewById(R.id.dont_ask_again_button)).setChecked(true);
        dialog.findViewById(R.id.dont_update_button).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(activity.getSharedPreferences("MobileDialer", 0).getBoolean("check_update_automatically", true));
    }

    @Test
    public void theTabHostsPromptFromAboutHasATitleAndAMessage() {
        AppStart.tabHost();
        newerVersion(); // the tab host's service started unprovisioned
        AboutActivity about = Robolectric.setupActivity(AboutActivity.class);
        about.findViewById(R.id.update_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(about.getString(R.string.update_available), ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        assertEquals(about.getString(R.string.update_message), ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        AppStart.service.destroy();
    }

    @Test
    public void aConnectedEthernetLinkIsSeen() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_ETHERNET,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(UpdateChecker.isEthernetConnected(app));
    }
}
