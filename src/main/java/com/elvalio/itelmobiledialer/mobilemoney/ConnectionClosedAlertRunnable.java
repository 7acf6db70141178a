/*
 * Runnable that, when run, shows the connection-closed alert text through
 * MoneyTransferActivity.showMessage on the activity held by the connect task it was built with.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import com.elvalio.mobiledialer.ss_star_1493721512892_96006.R;

final class ConnectionClosedAlertRunnable implements Runnable {
    final MoneyTransferActivity.ConnectTask owner;

    ConnectionClosedAlertRunnable(MoneyTransferActivity.ConnectTask task) {
        owner = task;
    }

    @Override
    public void run() {
        MoneyTransferActivity.showMessage(owner.activity, owner.activity.getString(R.string.connection_closed_alert));
    }
}
