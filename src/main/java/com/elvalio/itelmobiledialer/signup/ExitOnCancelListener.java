/*
 * Handles cancelling the no-SIM dialog from SignupActivityWithSMS.onSignUp: it dismisses the
 * dialog, then leaves through exitApp, which broadcasts an exit and finishes the activity.
 */
package com.elvalio.itelmobiledialer.signup;

import android.content.DialogInterface;

final class ExitOnCancelListener implements DialogInterface.OnCancelListener {
    final SignupActivityWithSMS activity;

    ExitOnCancelListener(SignupActivityWithSMS activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        dialog.dismiss();

        SignupActivityWithSMS.exitApp(activity);
    }
}
