/*
 * Sends a top-up request when its view is clicked. onClick starts an AsyncTask whose onPreExecute
 * replaces the shared TopUpClient progress dialog with a cancelable please-wait dialog.
 * doInBackground connects the activity's TopUpClient if needed and, once connected, writes an
 * encoded MessageCodec message to its socket. That message holds the selected operator id, the
 * amount, the currency and the login name. If the client still cannot connect, doInBackground
 * closes the dialog and posts NotConnectedRunnable to the activity's handler.
 */
package com.elvalio.itelmobiledialer.topup;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.view.View;

import com.elvalio.mobiledialer.ss_star_1493721512892_96006.R;

import protocol.MessageCodec;
import logging.Logger;

import java.net.Socket;

final class SendTopUpClickListener implements View.OnClickListener {
    final ConfirmTopUpActivity activity;

    SendTopUpClickListener(ConfirmTopUpActivity confirmTopUpActivity) {
        activity = confirmTopUpActivity;
    }

    public void onClick(View view) {
        AsyncTask task = new AsyncTask() {
            protected final Object doInBackground(Object[] params) {
                if (!activity.topUpManager.isConnected())
                    activity.topUpManager.connect();
                // Checked again after connect, because connect can fail and leave the client
                // disconnected.
                if (activity.topUpManager.isConnected()) {
                    Socket socket = activity.topUpManager.getSocket();
                    int opId = activity.topUpManager.operatorList.operators.get(activity.selectedOperator).getId();
                    String amount = activity.amount;
                    String currency = activity.topUpManager.amountResponse.systemCurrency;
                    String name = TopUpClient.loginId;
                    String password = activity.topUpManager.countryList.password;
                    String loginId = TopUpClient.loginId;
                    String loginSecret = TopUpClient.loginSecret;

                    Logger.debug("sendDialerTopupRequest ");

                    MessageCodec messageCodec = new MessageCodec(269);
                    messageCodec.begin();
                    messageCodec.addInt(802, opId);
                    messageCodec.addString(773, amount);
                    messageCodec.addString(774, currency);
                    messageCodec.addString(769, name);
                    // This field carries TopUpClient.requestSignature applied to the joined country list password, login id and
                    // login secret, not the raw values.
                    messageCodec.addString(770, TopUpClient.requestSignature(password + loginId + loginSecret));
                    try {
                        // A write failure is only logged, and the task returns normally.
                        socket.getOutputStream().write(MessageCodec.encode(messageCodec.build()));
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        Logger.error("while writing socket closed!!");
                    }
                    return null;
                }
                TopUpClient.progressDialog.dismiss();
                activity.handler.post(new NotConnectedRunnable(SendTopUpClickListener.this));
                return null;
            }

            protected final void onPreExecute() {
                // The earlier dialog is closed before a new one takes its place, so only one
                // shared dialog is shown at a time.
                TopUpClient.progressDialog.dismiss();
                TopUpClient.progressDialog = ProgressDialog.show(activity, "", activity.getString(R.string.please_wait));
                TopUpClient.progressDialog.setCancelable(true);
            }

        };
        String[] args = new String[1];
        args[0] = "";
        task.execute(args);
    }
}
