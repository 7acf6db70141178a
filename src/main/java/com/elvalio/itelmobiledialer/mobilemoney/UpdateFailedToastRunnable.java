/*
 * Runnable that, when run, shows a long update-failed toast on the activity of the update task it
 * was built with, so it must run on a Looper thread.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.widget.Toast;

import com.elvalio.mobiledialer.ss_star_1493721512892_96006.R;

final class UpdateFailedToastRunnable implements Runnable {
    final MoneyTransferActivity.UpdateTask owner;

    UpdateFailedToastRunnable(MoneyTransferActivity.UpdateTask task) {
        owner = task;
    }

    @Override
    public void run() {
        Toast.makeText(owner.activity, R.string.update_failed_alert, Toast.LENGTH_LONG).show();
    }
}
