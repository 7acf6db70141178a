/*
 * Finishes the splash screen when its dialog is cancelled, so dismissing the dialog closes the
 * screen.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

final class SplashCancelListener implements DialogInterface.OnCancelListener {
        SplashCancelListener(SplashScreen screen) {
            this.screen = screen;
        }

        final SplashScreen screen;

        @Override
        public final void onCancel(DialogInterface dialogInterface) {
            screen.finish();
        }
    }
