/*
 * Opens the password dialog only while the shared connection is up, clearing earlier input and
 * error text and restoring the field's normal background each time. Otherwise it shows a
 * not-connected message.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.view.View;

import com.elvalio.mobiledialer.ss_star_1493721512892_96006.R;

final class PasswordDialogOpenListener implements android.view.View.OnClickListener {
    final MoneyTransferFragment fragment;

    PasswordDialogOpenListener(MoneyTransferFragment moneyTransferFragment) {
        fragment = moneyTransferFragment;
    }

    @Override
    public void onClick(View view) {
        if (MoneyTransferActivity.connection.isConnected()) {
            fragment.passwordDialog.show();
            fragment.passwordInput.setText("");
            fragment.passwordErrorText.setText("");
            fragment.passwordInput.setBackgroundResource(R.drawable.edit_text_background);
            return;
        }
        MoneyTransferFragment.showMessageDialog(fragment, fragment.getString(R.string.not_connected_to_server), true);
    }
}
