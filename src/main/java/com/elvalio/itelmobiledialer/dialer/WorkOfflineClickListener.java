package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

/**
 * "Work offline" on the no-network dialog closes it and leaves the app open.
 */
final class WorkOfflineClickListener implements DialogInterface.OnClickListener {
    final RootActivity activity;

    WorkOfflineClickListener(RootActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
