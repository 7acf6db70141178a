/*
 * When an item is selected, its position is used as an index into the parsed country list, and a
 * signed request of message type 267 is sent carrying that country's id. The background task first
 * shows a cancelable wait dialog and connects if the socket is down. If it still can't connect, it
 * dismisses the dialog and posts a not-connected toast. The answer is read and parsed by
 * TopUpClient's reader thread.
 */
package com.elvalio.itelmobiledialer.topup;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AdapterView;

import com.elvalio.mobiledialer.ss_star_1493721512892_96006.R;

import java.net.Socket;

import logging.Logger;
import protocol.MessageCodec;

final class OperatorSelectListener implements AdapterView.OnItemSelectedListener {
	final MobileTopUpActivity activity;
	
	OperatorSelectListener(MobileTopUpActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onItemSelected(AdapterView<?> av, View view, final int position, long id) {
		// The position is copied into the task when the item is selected, so a later selection
		// can't change this request's country.
		new OperatorRequestTask(position).execute(new String[]{""});

	}

	final class OperatorRequestTask extends AsyncTask<String, Integer, Object> {
		final OperatorSelectListener listener = OperatorSelectListener.this;
		private final int position;

		OperatorRequestTask(int position) {
			this.position = position;
		}

		@Override
		protected final void onPreExecute() {
			TopUpClient.progressDialog.dismiss();
				TopUpClient.progressDialog = ProgressDialog.show(activity, "", activity.getString(R.string.please_wait));
				TopUpClient.progressDialog.setCancelable(true);

		}

		@Override
		protected final Object doInBackground(String... args) {
			if (!activity.topUpClient.isConnected()) {
				activity.topUpClient.connect();
			}

			if (activity.topUpClient.isConnected()) {
				Socket socket = activity.topUpClient.getSocket();
				String password = activity.topUpClient.countryList.password;
				String loginId = TopUpClient.loginId;
				// The signature covers password, login id and secret in that order.
				String signSource = password + loginId + TopUpClient.loginSecret;
				// countryList must already be parsed, and the position must lie within its
				// countries, or this throws.
				int countryId = activity.topUpClient.countryList.countries.get(position).getId();

				Logger.debug("sendTopupOperatorListRequest ");
				MessageCodec mc = new MessageCodec(267);
				mc.begin();
				mc.addString(769, loginId);
				mc.addString(770, TopUpClient.requestSignature(signSource));
				mc.addInt(799, countryId);
				try {
					socket.getOutputStream().write(MessageCodec.encode(mc.build()));
				} catch (Exception e) {
					e.printStackTrace();
					Logger.error("while writing socket closed!!");
				}
			} else {
				TopUpClient.progressDialog.dismiss();
				// Posted because the toast must run on the handler's thread, not on this
				// background thread.
				activity.handler.post(new OperatorNotConnectedToast(this));
			}

			return null;
		}
	}

	/**
	 * No request is sent when the selection is cleared.
	 */
	@Override
	public final void onNothingSelected(AdapterView<?> arg0) {

	}
}
