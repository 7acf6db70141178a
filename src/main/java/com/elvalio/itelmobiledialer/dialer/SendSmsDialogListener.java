/*
 * Hands an SMS invitation for the one number typed into the dialog to the dialer GUI over a local
 * broadcast instead of sending it here. An empty field sends nothing.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.elvalio.mobiledialer.ss_star_1493721512892_96006.R;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import gallenor.IntentFactory;

final class SendSmsDialogListener implements DialogInterface.OnClickListener {
        final InviteFriendsActivity activity;
        final EditText editText;

        SendSmsDialogListener(InviteFriendsActivity activity, EditText editText) {
            this.activity = activity;
            this.editText = editText;
        }

        @Override
        public final void onClick(DialogInterface dialogInterface, int i) {
            String number = this.editText.getText().toString();
            if (number.length() != 0) {
                String[] recipients = {number};
                // The intent comes from IntentFactory, given the dialer GUI action, the sendsms
                // key and an empty value, which receivers of that action can test for.
                Intent intent = IntentFactory.createIntentWithExtra("com.elvalio.itelmobiledialer.dialerguiintent", "sendsms", "");
                // The recipients travel as a String array under to1, and the message text travels
                // under compose.
                intent.putExtra("to1", recipients);
                intent.putExtra("compose", this.activity.getString(R.string.sms_content));
                LocalBroadcastManager.getInstance(this.activity).sendBroadcast(intent);
            }
        }
    }
