/*
 * Acts on the outcome of the Dexter batch. A permanent denial shows a non-cancelable dialog that
 * offers the app settings or quitting. Any other denial restarts the permission chain, and a full
 * grant opens the root screen and closes the start-up activity.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.AlertDialog;
import android.content.Intent;

import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.elvalio.mobiledialer.ss_star_1493721512892_96006.R;

import java.util.List;

import logging.Logger;

final class StartUpPermissionListener implements MultiplePermissionsListener {
        final StartUpActivtiy activity;

        StartUpPermissionListener(StartUpActivtiy activity) {
            this.activity = activity;
        }

        @Override
        public final void onPermissionsChecked(MultiplePermissionsReport report) {
            // This case is checked first, so a permission the system will no longer prompt for
            // sends the user to the settings screen instead of restarting the chain.
            if (report.isAnyPermissionPermanentlyDenied()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(activity.getString(R.string.need_permission));
                builder.setMessage(activity.getString(R.string.go_to_settings));
                // The dialog is not cancelable, so the user must pick one of the two buttons.
                builder.setCancelable(false);
                builder.setPositiveButton(activity.getString(R.string.go_to_settings_btn), new OpenSettingsClickListener(activity));
                builder.setNegativeButton(activity.getString(R.string.cancel), new PermissionDenyClickListener(activity));
                builder.show();
            } else if (!report.areAllPermissionsGranted()) {
                String deniedMessage = activity.getString(R.string.app_permission_message_denied);

                activity.checkAndRequestPermissions();

            } else if (report.areAllPermissionsGranted()) {
                Logger.log("Called to start Root");
                activity.startActivity(new Intent(activity, RootActivity.class));
                // Setting zero animations before and after finish suppresses both the opening and
                // the closing transition.
                activity.overridePendingTransition(0, 0);
                activity.finish();
                activity.overridePendingTransition(0, 0);
            }
        }

        @Override
        public final void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
            // Continues straight to the system prompt without showing a rationale of its own.
            token.continuePermissionRequest();
        }
    }
