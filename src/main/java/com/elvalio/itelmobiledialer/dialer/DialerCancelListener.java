/*
 * When the attached dialog is cancelled, for example with the back key, it calls the static
 * onDialogCancelled hook of the dialer screen for that screen.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

final class DialerCancelListener implements DialogInterface.OnCancelListener {
        DialerCancelListener(ITelMobileDialerGUI gui) {
            this.gui = gui;
        }

        final ITelMobileDialerGUI gui;

        @Override
        public final void onCancel(DialogInterface dialogInterface) {
            ITelMobileDialerGUI.onDialogCancelled(this.gui);
        }
    }
