/*
 * Runnable that, when run, shows a short connection-closed toast on the activity of the reconnect
 * task it was built with, so it must run on a Looper thread.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.widget.Toast;

import com.elvalio.mobiledialer.ss_star_1493721512892_96006.R;

final class ConnectionClosedToastRunnable implements Runnable {
    final MoneyTransferActivity.ReconnectTask owner;

    ConnectionClosedToastRunnable(MoneyTransferActivity.ReconnectTask task) {
        owner = task;
    }

    @Override
    public void run() {
        Toast.makeText(owner.activity, R.string.connection_closed_alert, Toast.LENGTH_SHORT).show();
    }
}
