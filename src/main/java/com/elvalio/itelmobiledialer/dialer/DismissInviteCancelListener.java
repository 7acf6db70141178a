/*
 * When the dialog is cancelled, it removes managed dialog 102 from the activity, so the next
 * showDialog call builds that dialog anew instead of reusing it.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

final class DismissInviteCancelListener implements DialogInterface.OnCancelListener {
        DismissInviteCancelListener(InviteFriendsActivity activity) {
            this.activity = activity;
        }

        final InviteFriendsActivity activity;
        @Override
        public final void onCancel(DialogInterface dialogInterface) {
            this.activity.removeDialog(102);
        }
    }
