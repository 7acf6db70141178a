/*
 * Opens a send intent addressed to the one address typed into the dialog, with the invitation
 * subject and body taken from string resources. Nothing happens when the field is empty.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.elvalio.mobiledialer.ss_star_1493721512892_96006.R;

final class SendEmailDialogListener implements DialogInterface.OnClickListener {
        final InviteFriendsActivity activity;
        final EditText editText;

        SendEmailDialogListener(InviteFriendsActivity activity, EditText editText) {
            this.activity = activity;
            this.editText = editText;
        }

        @Override
        public final void onClick(DialogInterface dialogInterface, int i) {
            String address = this.editText.getText().toString();
            if (address.length() != 0) {
                // EXTRA_EMAIL must be a String array, even when there is only one recipient.
                String[] recipients = {address};
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("plain/text");
                intent.putExtra("android.intent.extra.SUBJECT", this.activity.getString(R.string.email_subject));
                intent.putExtra("android.intent.extra.TEXT", this.activity.getString(R.string.email_content));
                intent.putExtra("android.intent.extra.EMAIL", recipients);
                // The intent is started directly, with no chooser, so the system resolves which
                // app handles it.
                this.activity.startActivity(intent);
            }
        }
    }
