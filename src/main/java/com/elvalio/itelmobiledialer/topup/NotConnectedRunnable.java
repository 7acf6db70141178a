/*
 * Shows a long toast saying there is no connection to the server, on the activity held by the
 * given SendTopUpClickListener, when posted to its handler.
 */
package com.elvalio.itelmobiledialer.topup;

import android.widget.Toast;

import com.elvalio.mobiledialer.ss_star_1493721512892_96006.R;

final class NotConnectedRunnable implements Runnable {
    final SendTopUpClickListener listener;


    NotConnectedRunnable(SendTopUpClickListener sendTopUpClickListener) {
        listener = sendTopUpClickListener;
    }

    @Override
    public final void run() {
        Toast.makeText(listener.activity, R.string.not_connected_to_server, Toast.LENGTH_LONG).show();
    }
}
