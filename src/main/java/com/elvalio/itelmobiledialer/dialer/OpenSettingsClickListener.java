/*
 * Closes the dialog and opens this app's system details screen, addressed by a package URI built
 * from the app's own package name.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

final class OpenSettingsClickListener implements DialogInterface.OnClickListener {
        final StartUpActivtiy activity;

        OpenSettingsClickListener(StartUpActivtiy activity) {
            this.activity = activity;
        }

        @Override
        public final void onClick(DialogInterface dialog, int i) {
            dialog.cancel();
            Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
            intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
            // Uses request code 1037 so that onActivityResult can rerun the permission checks when
            // the user comes back.
            activity.startActivityForResult(intent, 1037);
        }
    }
