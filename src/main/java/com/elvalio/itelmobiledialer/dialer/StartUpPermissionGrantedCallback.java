/*
 * The callback on the Android 13 request, which moves on to the phone-number request whether it
 * was granted or denied, so this step never halts the chain.
 */
package com.elvalio.itelmobiledialer.dialer;

import permission.PermissionCallback;

final class StartUpPermissionGrantedCallback implements PermissionCallback {
        StartUpPermissionGrantedCallback(StartUpActivtiy activity) {
            this.activity = activity;
        }

        final StartUpActivtiy activity;

        @Override
        public final void onDenied() {
            StartUpActivtiy.requestPhoneStatePermission(this.activity);
        }

        @Override
        public final void onGranted() {
            StartUpActivtiy.requestPhoneStatePermission(this.activity);
        }
    }
