package com.elvalio.itelmobiledialer.dialer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.mobiledialer.ss_star_1493721512892_96006.R;

import gallenor.IntentFactory;
import gallenor.SettingsActionClickListener;
import gallenor.SettingsCancelListener;
import gallenor.SettingsIndexClickListener;

/**
 * Settings tab, also started for a result ("started_from") when the account is incomplete: the
 * account (username, password, PIN, pass), operator code, language, start on boot and integration
 * with the phone dialer, all kept in the "MobileDialer" preferences the service reads.
 */
public class SettingsActivity extends BaseActivity implements View.OnClickListener {
    private SharedPreferences preferences;
    private EditText username, password, pin, pass, opCode;
    private Spinner language;
    private TextView autoStart, integrate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        preferences = getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        username = (EditText) findViewById(R.id.settings_username);
        password = (EditText) findViewById(R.id.settings_password);
        pin = (EditText) findViewById(R.id.settings_pin);
        pass = (EditText) findViewById(R.id.settings_pass);
        opCode = (EditText) findViewById(R.id.settings_opcode);
        language = (Spinner) findViewById(R.id.settings_language);
        autoStart = (TextView) findViewById(R.id.settings_autostart);
        integrate = (TextView) findViewById(R.id.settings_integrate);
        autoStart.setOnClickListener(this);
        integrate.setOnClickListener(this);
        findViewById(R.id.settings_save).setOnClickListener(this);
        showSettings();
    }

    private void showSettings() {
        username.setText(preferences.getString("username", ""));
        password.setText(preferences.getString("password", ""));
        pin.setText(preferences.getString("PIN", ""));
        pass.setText(preferences.getString("pass", ""));
        opCode.setText(preferences.getString("op_code", ""));
        language.setSelection(preferences.getInt("language_iso_position", 0));
        boolean autoStartYes = preferences.getInt("autostart", R.id.auto_start_no) == R.id.auto_start_yes;
        autoStart.setText(getString(R.string.auto_start, getString(autoStartYes ? R.string.yes_button : R.string.no_button)));
        boolean integrateYes = preferences.getInt("integratewithdialer", R.id.integrate_native_no) == R.id.integrate_native_yes;
        integrate.setText(getString(R.string.integrate_with_dialer, getString(integrateYes ? R.string.yes_button : R.string.no_button)));
    }

    @Override
    public void onClick(View view) {
        if (view == autoStart) {
            showChoiceDialog(autoStart.getText(), R.id.auto_start_yes, R.id.auto_start_no);
        } else if (view == integrate) {
            showChoiceDialog(integrate.getText(), R.id.integrate_native_yes, R.id.integrate_native_no);
        } else if (!opCode.getText().toString().equals(preferences.getString("op_code", ""))) {
            // A new operator code restarts the SIP provider: ask first.
            new AlertDialog.Builder(this).setTitle(R.string.opcode_changed_title).setMessage(R.string.opcode_changed_alert)
                    .setPositiveButton(R.string.ok_button, new SettingsActionClickListener(this))
                    .setOnCancelListener(new SettingsCancelListener(this)).show();
        } else {
            save();
        }
    }

    private void showChoiceDialog(CharSequence title, int yesChoice, int noChoice) {
        new AlertDialog.Builder(this).setTitle(title)
                .setPositiveButton(R.string.yes_button, new SettingsIndexClickListener(this, yesChoice))
                .setNegativeButton(R.string.no_button, new SettingsIndexClickListener(this, noChoice))
                .setOnCancelListener(new SettingsCancelListener(this)).show();
    }

    private void save() {
        String[] keys = {"username", "password", "PIN", "pass", "op_code"};
        EditText[] fields = {username, password, pin, pass, opCode};
        boolean changed = false;
        SharedPreferences.Editor editor = preferences.edit();
        for (int i = 0; i < keys.length; i++) {
            String value = fields[i].getText().toString().trim();
            changed |= !value.equals(preferences.getString(keys[i], ""));
            editor.putString(keys[i], value);
        }
        editor.putInt("language_iso_position", language.getSelectedItemPosition()).commit();
        if (getIntent().hasExtra("started_from")) {
            // RootActivity (or the dial pad) registers with the new account on this result.
            setResult(RESULT_OK);
            finish();
        } else {
            if (changed) {
                LocalBroadcastManager.getInstance(this).sendBroadcast(IntentFactory.createIntentWithExtra(
                        "com.elvalio.itelmobiledialer.dialerguiintent", "restart_sip_provider", ""));
            }
            Toast.makeText(this, R.string.settings_saved, Toast.LENGTH_SHORT).show();
        }
    }

    /** OK on the operator-code-changed question. */
    public static void onDialogButtonClicked(SettingsActivity settings) {
        settings.save();
    }

    /** A settings dialog cancelled: the screen shows the saved values again. */
    public static void onDialogCancelled(SettingsActivity settings) {
        settings.showSettings();
    }

    /** Yes or No on start on boot or on integration: the choice's id is the stored value. */
    public static void handleDialogChoice(SettingsActivity settings, int choice) {
        String key = (choice == R.id.auto_start_yes || choice == R.id.auto_start_no) ? "autostart" : "integratewithdialer";
        settings.preferences.edit().putInt(key, choice).apply();
        settings.showSettings();
    }
}
