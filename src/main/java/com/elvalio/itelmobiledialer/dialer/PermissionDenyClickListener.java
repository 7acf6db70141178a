/*
 * The negative button of the permanent-denial dialog: it closes the dialog and finishes the
 * start-up activity, so the app does not go on to RootActivity.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

final class PermissionDenyClickListener implements DialogInterface.OnClickListener {
        PermissionDenyClickListener(StartUpActivtiy activity) {
            this.activity = activity;
        }

        final StartUpActivtiy activity;

        @Override
        public final void onClick(DialogInterface dialog, int i) {
            dialog.cancel();
            activity.finish();
        }
    }
