package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.dialogues.ConfirmDialogue;
import com.elvalio.mobiledialer.ss_star_1493721512892_96006.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import voipswitch.VoipSwitch;

@RunWith(RobolectricTestRunner.class)
public class RootActivityTest {
    private VoipSwitch voipSwitch;

    @Test
    public void operatorCodeDialogRefusesAnEmptyCodeAndRestartsTheProviderOnANewOne() {
        RootActivity root = AppStart.tabHost();
        List<Intent> toService = new ArrayList<>();
        LocalBroadcastManager.getInstance(root).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                toService.add(intent);
            }
        }, new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));
        LocalBroadcastManager.getInstance(root).sendBroadcast(new Intent("splash_intent").putExtra("get_operator", ""));
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Please enter operator code first.", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        ((EditText) dialog.findViewById(R.id.opcode)).setText("4321");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("4321", root.getSharedPreferences("MobileDialer", 0).getString("op_code", ""));
        assertTrue(toService.get(toService.size() - 1).hasExtra("restart_sip_provider"));
        AppStart.service.destroy();
    }

    @Test
    public void aMessageNotificationSelectsTheDialpadTab() {
        RootActivity root = AppStart.tabHost();
        root.getTabHost().setCurrentTab(3);
        root.onNewIntent(new Intent().putExtra("hi", "im"));
        assertEquals(2, root.getTabHost().getCurrentTab());
        AppStart.service.destroy();
    }

    @Test
    public void workOfflineOnTheNetworkAlertReturnsItsChoice() {
        Intent alert = new Intent().putExtra("Action", "ConnectToNetworkAlert");
        ConfirmDialogue dialogue = Robolectric.buildActivity(ConfirmDialogue.class, alert).setup().get();
        dialogue.findViewById(R.id.dialog_negetive_textview).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(dialogue).getResultCode());
        assertEquals("ConnectToNetworkAlert_WorkOffline", shadowOf(dialogue).getResultIntent().getStringExtra("Return Action"));
    }

    @After
    public void stopSwitch() throws Exception {
        if (voipSwitch != null) AppStart.stop(voipSwitch);
    }

    @Test
    public void aWrongPasswordSavedOnTheSettingsTabLeavesNoBalance() throws Exception {
        voipSwitch = new VoipSwitch();
        voipSwitch.start(0, 0);
        RootActivity root = AppStart.startApp(voipSwitch);
        root.getTabHost().setCurrentTab(3);
        SettingsActivity settings = (SettingsActivity) root.getTabHost().getCurrentView().findViewById(R.id.settings_password).getContext();
        ((EditText) settings.findViewById(R.id.settings_password)).setText("wrong");
        settings.findViewById(R.id.settings_save).performClick();
        // the switch refuses it: the tab host asks for the account
        AppStart.await(() -> shadowOf((Activity) root).getDialogById(100011) != null);
        assertFalse(AppStart.registeredIcon(root.findViewById(R.id.registration_status)));
        assertEquals("", ((TextView) root.findViewById(R.id.info)).getText().toString());
    }
}
