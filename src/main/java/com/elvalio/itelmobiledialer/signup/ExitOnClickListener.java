/*
 * Handles the positive button of the no-SIM dialog in SignupActivityWithSMS.onSignUp, keeping the
 * dialog so it can dismiss it before exitApp broadcasts an exit and finishes the activity.
 */
package com.elvalio.itelmobiledialer.signup;

import android.app.Dialog;
import android.view.View;

final class ExitOnClickListener implements View.OnClickListener {

    final Dialog dialog;
    final SignupActivityWithSMS activity;

    ExitOnClickListener(SignupActivityWithSMS activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();

        SignupActivityWithSMS.exitApp(activity);
    }
}
