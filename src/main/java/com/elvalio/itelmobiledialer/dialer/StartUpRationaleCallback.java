/*
 * The callback on the phone-number request, which moves on to the contacts request whether it was
 * granted or denied, so a refusal here does not stop start-up.
 */
package com.elvalio.itelmobiledialer.dialer;

import permission.PermissionCallback;

final class StartUpRationaleCallback implements PermissionCallback {
        StartUpRationaleCallback(StartUpActivtiy activity) {
            this.activity = activity;
        }

        final StartUpActivtiy activity;

        @Override
        public final void onDenied() {
            StartUpActivtiy.requestContactsPermission(this.activity);
        }

        @Override
        public final void onGranted() {
            StartUpActivtiy.requestContactsPermission(this.activity);
        }
    }
