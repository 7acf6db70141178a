package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;
import android.content.Intent;

/**
 * "Yes" on the empty-credential dialog opens the settings for the account; RootActivity registers
 * with it on the result.
 */
final class CredentialYesClickListener implements DialogInterface.OnClickListener {
    final RootActivity activity;

    CredentialYesClickListener(RootActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Intent settingsIntent = new Intent(activity, SettingsActivity.class);
        settingsIntent.putExtra("started_from", "root_check_for_settings");
        activity.startActivityForResult(settingsIntent, 100010);
    }
}
