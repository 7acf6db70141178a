/*
 * Runnable that, when run, shows a short connection-closed toast on the activity of the request
 * task it was built with, so it must run on a thread with a Looper.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.widget.Toast;

import com.elvalio.mobiledialer.ss_star_1493721512892_96006.R;

final class ConnectionClosedToastGroupRunnable implements Runnable {
    final MoneyTransferActivity.RequestTask owner;

    ConnectionClosedToastGroupRunnable(MoneyTransferActivity.RequestTask task) {
        owner = task;
    }

    @Override
    public void run() {
        Toast.makeText(owner.activity, R.string.connection_closed_alert, Toast.LENGTH_SHORT).show();
    }
}
