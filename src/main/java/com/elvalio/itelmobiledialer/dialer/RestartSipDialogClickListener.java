/*
 * Saves the operator code typed into the dialog, then asks the dialer GUI to restart its SIP
 * provider through an in-process local broadcast.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

final class RestartSipDialogClickListener implements DialogInterface.OnClickListener {
    final EditText editText;
    final SplashScreen activity;

        RestartSipDialogClickListener(SplashScreen screen, EditText editText) {
            activity = screen;
            this.editText = editText;
        }

        @Override
        public final void onClick(DialogInterface dialogInterface, int i) {
            String opCode = this.editText.getText().toString();
            // Any text, including an empty string, is stored under op_code before the broadcast
            // goes out.
            this.activity.preferences.edit().putString("op_code", opCode).commit();
            SplashScreen screen = this.activity;
            synchronized (screen) {
                Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
                // The extra's value is empty, so only the presence of the restart_sip_provider key
                // carries meaning.
                intent.putExtra("restart_sip_provider", "");
                LocalBroadcastManager.getInstance(screen).sendBroadcast(intent);
            }
        }
    }
