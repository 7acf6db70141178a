/*
 * Handles the confirm button of the password dialog. If the connection is up and the typed text
 * matches the password saved in the MobileDialer shared preferences, it closes the dialog and
 * starts the transfer with a progress dialog and a one-minute timeout. A wrong password marks the
 * field in error and leaves the dialog open. Without a connection, it closes the dialog and shows
 * a not-connected message.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.app.ProgressDialog;
import android.view.View;

import com.elvalio.mobiledialer.ss_star_1493721512892_96006.R;

final class PasswordConfirmClickListener implements android.view.View.OnClickListener {
    final MoneyTransferFragment fragment;

    PasswordConfirmClickListener(MoneyTransferFragment moneyTransferFragment) {
        fragment = moneyTransferFragment;
    }

    @Override
    public void onClick(View view) {
        if (MoneyTransferActivity.connection.isConnected()) {
            // This is an exact string comparison, and a missing stored password counts as the
            // empty string.
            if (fragment.passwordInput.getText().toString().equals(fragment.getActivity().getSharedPreferences("MobileDialer", 0).getString("password", ""))) {
                fragment.passwordDialog.dismiss();
                String message = fragment.getString(R.string.your_transaction_is_processing);
                // The progress dialog is kept in a static field so the timeout runnable below can
                // tell whether the wait is still going on.
                MoneyTransferFragment.transactionProgressDialog = ProgressDialog.show(fragment.getActivity(), "", "", true);
                MoneyTransferFragment.transactionProgressDialog.setMessage(message);
                MoneyTransferActivity.transactionInProgress = true;
                // give up waiting for the transfer response after one minute
                fragment.handler.postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        // Acts only while the progress dialog still shows, and does nothing once
                        // it has been dismissed. Otherwise it tells the user to check the status
                        // later, clears the in-progress flag and closes the socket.
                        if (MoneyTransferFragment.transactionProgressDialog != null && MoneyTransferFragment.transactionProgressDialog.isShowing()) {
                            MoneyTransferFragment.transactionProgressDialog.dismiss();
                            MoneyTransferFragment.showMessageDialog(fragment, fragment.getString(R.string.your_transaction_is_processing_check_status_later), false);
                            MoneyTransferActivity.transactionInProgress = false;
                            MobileMoneyConnection.getInstance(fragment.getActivity()).closeConnection();
                        }
                    }
                }, 60000);
                // The timeout is posted before the task starts and is not cancelled here, which is
                // why it checks the dialog first.
                fragment.new TransferTask().execute(new Void[0]);
                return;
            }
            fragment.passwordErrorText.setText(R.string.password_is_not_correct);
            fragment.passwordInput.setBackgroundResource(R.drawable.edit_text_background_error);
            return;
        }
        fragment.passwordDialog.dismiss();
        MoneyTransferFragment.showMessageDialog(fragment, fragment.getString(R.string.not_connected_to_server), true);
    }
}
