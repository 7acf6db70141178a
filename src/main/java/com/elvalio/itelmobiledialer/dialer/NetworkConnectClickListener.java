package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

/**
 * "Connect" on the no-network dialog opens the system's network settings.
 */
final class NetworkConnectClickListener implements DialogInterface.OnClickListener {
    final RootActivity activity;

    NetworkConnectClickListener(RootActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
    }
}
