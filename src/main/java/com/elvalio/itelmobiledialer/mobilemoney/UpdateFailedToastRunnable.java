package com.elvalio.itelmobiledialer.mobilemoney;

import android.widget.Toast;

import com.elvalio.mobiledialer.ss_star_1493721512892_96006.R;

final class UpdateFailedToastRunnable implements Runnable {
    final MoneyTransferActivity.UpdateTask owner;

    UpdateFailedToastRunnable(MoneyTransferActivity.UpdateTask b) {
        owner = b;
    }

    @Override
    public void run() {
        Toast.makeText(owner.activity, R.string.update_failed_alert, 1).show();
    }
}
