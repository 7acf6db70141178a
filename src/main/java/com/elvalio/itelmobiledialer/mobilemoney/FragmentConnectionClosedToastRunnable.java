/*
 * Runnable that shows a short connection-closed toast through the activity hosting the transfer
 * task's fragment, so that fragment must still be attached when it runs.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.widget.Toast;

import com.elvalio.mobiledialer.ss_star_1493721512892_96006.R;

final class FragmentConnectionClosedToastRunnable implements Runnable {
    final MoneyTransferFragment.TransferTask owner;

    FragmentConnectionClosedToastRunnable(MoneyTransferFragment.TransferTask transferTask) {
        owner = transferTask;
    }

    @Override
    public void run() {
        Toast.makeText(owner.fragment.getActivity(), R.string.connection_closed_alert, Toast.LENGTH_SHORT).show();
    }
}
