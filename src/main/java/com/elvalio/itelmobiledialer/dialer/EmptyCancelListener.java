/*
 * A cancel listener that does nothing, for dialogs whose cancellation needs no follow-up.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

final class EmptyCancelListener implements DialogInterface.OnCancelListener {
        EmptyCancelListener() {
        }

        @Override
        public final void onCancel(DialogInterface dialogInterface) {
        }
    }
