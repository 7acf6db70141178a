/*
 * On any button click, it removes managed dialog 102 from the activity, the same id the cancel
 * listener removes, so the next showDialog call builds it anew.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

final class DismissInviteDialogListener implements DialogInterface.OnClickListener {
        DismissInviteDialogListener(InviteFriendsActivity activity) {
            this.activity = activity;
        }

        final InviteFriendsActivity activity;
        @Override
        public final void onClick(DialogInterface dialogInterface, int i) {
            this.activity.removeDialog(102);
        }
    }
