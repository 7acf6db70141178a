package com.elvalio.itelmobiledialer.dialer;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.customview.NumberView;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.TonePlayer;
import com.elvalio.mobiledialer.ss_star_1493721512892_96006.R;

import gallenor.DialerSettingsClickListener;
import gallenor.IntentFactory;

/**
 * The dial pad tab (RootActivity's tab 2). A key appends its label and plays its tone (a long
 * press on 0 gives "+"); the call button hands the number to DialerService as
 * dialerguiintent{startcall=&lt;number&gt;}, or offers the settings while no account is entered. On the first launch it asks for the operator code.
 */
public class ITelMobileDialerGUI extends BaseActivity {
    public static boolean firstLaunch;
    NumberView numberInput;
    String opCode;
    SharedPreferences preferences;
    private View deleteButton;
    private final TonePlayer tonePlayer = new TonePlayer();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialer);
        preferences = getSharedPreferences("MobileDialer", MODE_PRIVATE);
        opCode = preferences.getString("op_code", "");
        numberInput = (NumberView) findViewById(R.id.dialer_number);
        deleteButton = findViewById(R.id.delete_button);
        TableLayout keys = (TableLayout) findViewById(R.id.dialpad);
        String[] letters = {"", "ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ", "", "+", ""};
        for (int i = 0; i < 12; i++) {
            View key = ((TableRow) keys.getChildAt(i / 3)).getChildAt(i % 3);
            ((TextView) key.findViewById(R.id.textNumber)).setText(String.valueOf("123456789*0#".charAt(i)));
            ((TextView) key.findViewById(R.id.textLetter)).setText(letters[i]);
            key.setOnClickListener(new DialpadClickListener(this));
            key.setOnLongClickListener(new DialpadLongClickListener(this));
        }
        deleteButton.setOnClickListener(v -> {
            numberInput.deleteCharacter();
            refreshDialerState(this);
        });
        findViewById(R.id.call_button).setOnClickListener(v -> call());
        refreshDialerState(this);
        if (firstLaunch) {
            View layout = getLayoutInflater().inflate(R.layout.edittext_operatorcode, null);
            EditText code = (EditText) layout.findViewById(R.id.opcode);
            code.setText(opCode);
            new AlertDialog.Builder(this).setTitle(R.string.operator_code).setMessage(R.string.opcode_message)
                    .setView(layout).setPositiveButton(R.string.ok, new OpCodeDialogListener(this, code))
                    .setOnCancelListener(new DialerCancelListener(this)).show();
        }
    }

    private void call() {
        String number = numberInput.getText().toString().trim();
        if (number.isEmpty()) {
            Toast.makeText(this, R.string.enter_number_first, Toast.LENGTH_SHORT).show();
        } else if (preferences.getString("username", "").isEmpty()) {
            new AlertDialog.Builder(this).setTitle(R.string.empty_credential_title).setMessage(R.string.empty_credential_alert)
                    .setPositiveButton(R.string.yes_button, new DialerSettingsClickListener(this))
                    .setNegativeButton(R.string.no_button, null).setOnCancelListener(new EmptyCancelListener()).show();
        } else {
            LocalBroadcastManager.getInstance(this).sendBroadcast(
                    IntentFactory.createIntentWithExtra("com.elvalio.itelmobiledialer.dialerguiintent", "startcall", number));
        }
    }

    void appendToNumber(String text) {
        numberInput.insertText(text);
    }

    void playTone(int tone) {
        tonePlayer.playTone(tone);
    }

    static void refreshDialerState(ITelMobileDialerGUI gui) {
        gui.deleteButton.setVisibility(gui.numberInput.length() > 0 ? View.VISIBLE : View.INVISIBLE);
    }

    /** The operator code was entered: the provider provisions and registers with it. */
    static void applyOpCode(ITelMobileDialerGUI gui) {
        onDialogCancelled(gui);
        LocalBroadcastManager.getInstance(gui).sendBroadcast(
                IntentFactory.createIntentWithExtra("com.elvalio.itelmobiledialer.dialerguiintent", "restart_sip_provider", ""));
    }

    /** The operator code question is not asked again. */
    static void onDialogCancelled(ITelMobileDialerGUI gui) {
        firstLaunch = false;
        gui.preferences.edit().putBoolean("first_launch", false).apply();
    }
}
