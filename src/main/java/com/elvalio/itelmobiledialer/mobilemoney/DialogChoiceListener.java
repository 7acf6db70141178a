/*
 * Dialog button listener that dismisses the dialog first on every click. It then asks the hosting
 * MoneyTransferActivity to reconnect if it was built with confirmed set to true, or to finish the
 * transfer if confirmed is false.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.content.DialogInterface;

final class DialogChoiceListener implements DialogInterface.OnClickListener {
    final boolean confirmed;
    final MoneyTransferFragment fragment;

    DialogChoiceListener(MoneyTransferFragment moneyTransferFragment, boolean confirmed) {
        fragment = moneyTransferFragment;
        this.confirmed = confirmed;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        if (confirmed) {
            ((MoneyTransferActivity) fragment.getActivity()).reconnect();
        } else {
            ((MoneyTransferActivity) fragment.getActivity()).finishTransfer();
        }
    }
}
