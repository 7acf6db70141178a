/*
 * Dialog button listener that dismisses the dialog and finishes the transfer on the activity only
 * when it was built with proceed set to true. With proceed set to false, the click just closes the
 * dialog.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.content.DialogInterface;

final class DismissThenContinueListener implements DialogInterface.OnClickListener {
    final MoneyTransferActivity activity;
    final boolean proceed;

    DismissThenContinueListener(MoneyTransferActivity moneyTransferActivity, boolean proceed) {
        activity = moneyTransferActivity;
        this.proceed = proceed;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        if (proceed) {
            activity.finishTransfer();
        }
    }
}
