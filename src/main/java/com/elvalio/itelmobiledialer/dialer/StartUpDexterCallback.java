/*
 * The callback on the contacts request: a grant moves on to the Dexter batch, while a denial
 * restarts the permission chain from its first request for this platform level.
 */
package com.elvalio.itelmobiledialer.dialer;

import com.elvalio.mobiledialer.ss_star_1493721512892_96006.R;

import permission.PermissionCallback;

final class StartUpDexterCallback implements PermissionCallback {
        StartUpDexterCallback(StartUpActivtiy activity) {
            this.activity = activity;
        }

        final StartUpActivtiy activity;

        @Override
        public final void onDenied() {
            String deniedMessage = activity.getString(R.string.app_permission_message_denied);
            activity.checkAndRequestPermissions();
        }

        @Override
        public final void onGranted() {
            StartUpActivtiy.requestDexterPermissions(this.activity);
        }
    }
