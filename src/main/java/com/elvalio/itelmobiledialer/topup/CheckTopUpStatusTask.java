/*
 * Sends a status query for the activity's pending top-up ids over the top-up manager's socket
 * while a shared progress dialog is shown. onPreExecute replaces the dialog held in the static
 * TopUpClient.progressDialog, and doInBackground connects if needed, then writes one encoded
 * request built from the activity's pendingIds and TopUpClient.loginId. This task dismisses the
 * dialog only when there are no pending ids or the connection cannot be made. It reads no reply
 * itself. A failed connection also posts an UpdateFailedToast through the activity's handler.
 */
package com.elvalio.itelmobiledialer.topup;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.elvalio.mobiledialer.ss_star_1493721512892_96006.R;

import logging.Logger;
import protocol.MessageCodec;

import java.net.Socket;
import java.util.Arrays;

final class CheckTopUpStatusTask extends AsyncTask<String, Void, Void> {
    final TopUpLogReportActivity activity;

    CheckTopUpStatusTask(TopUpLogReportActivity activity) {
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        // The previous shared dialog is closed before a new one is assigned to the same static
        // field, so the old one is not left on screen.
        TopUpClient.progressDialog.dismiss();
        TopUpClient.progressDialog = ProgressDialog.show(activity,
                activity.getString(R.string.getting_data), activity.getString(R.string.please_wait));
        // Cancelable, so the user can back out of the wait with the back key.
        TopUpClient.progressDialog.setCancelable(true);
    }

    @Override
    protected Void doInBackground(String... params) {
        if (!activity.topUpManager.isConnected()) {
            activity.topUpManager.connect();
        }

        // Connectivity is tested again because the connect call above may not succeed.
        if (activity.topUpManager.isConnected()) {
            // With an empty id array nothing is sent and the dialog is closed at once.
            if (activity.pendingIds.length > 0) {
                Socket socket = activity.topUpManager.getSocket();
                String[] ids = activity.pendingIds;
                String loginId = TopUpClient.loginId;
                Logger.log("sendCheckTopupStatusRequest  %s", Arrays.toString(ids));
                // One attribute per pending id, followed by the login id
                MessageCodec request = new MessageCodec(270);
                request.begin();
                for (int i = 0; i < ids.length; i++) {
                    request.addString(784, ids[i]);
                }
                request.addString(769, loginId);
                try {
                    // The built message goes through MessageCodec.encode before writing. A write
                    // exception is only logged, and the dialog stays open.
                    socket.getOutputStream().write(MessageCodec.encode(request.build()));
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.e("while writing socket closed!!");
                }
            } else {
                TopUpClient.progressDialog.dismiss();
            }
        } else {
            TopUpClient.progressDialog.dismiss();
            // doInBackground runs off the main thread, so the toast is posted to the activity's
            // handler instead of being shown here.
            activity.handler.post(new UpdateFailedToast(this));
        }

        return null;
    }
}
