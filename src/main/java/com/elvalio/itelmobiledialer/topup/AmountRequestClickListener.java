/*
 * Handles the click that asks the server for a top-up amount. It first checks that the activity is
 * ready and that an operator list has arrived. It then starts a background task that shows a
 * cancelable wait dialog, connects if needed, turns the selected operator and top-up choice into
 * their ids, and writes a signed message of type 268 to the shared socket. The reply comes back
 * through TopUpClient's reader thread, not through this task, which always returns null.
 */
package com.elvalio.itelmobiledialer.topup;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import com.elvalio.mobiledialer.ss_star_1493721512892_96006.R;

import java.net.Socket;

import logging.Logger;
import protocol.MessageCodec;

final class AmountRequestClickListener implements View.OnClickListener {
	final MobileTopUpActivity activity;
	AmountRequestClickListener(MobileTopUpActivity activity) {
		this.activity = activity;
	}
	@Override
	public void onClick(View v) {
		if (!activity.isReady()) {
			return;
		}

		// operatorList stays null until a type 523 response has been parsed, and the task's
		// lookups below would fail without it.
		if (activity.topUpClient.operatorList == null) {
			Toast.makeText(activity, R.string.operator_not_loaded, Toast.LENGTH_SHORT).show();
			return;
		}

		// doInBackground never reads its argument, so the empty string only fills the varargs.
		new AmountRequestTask().execute(new String[]{""});

	}

	final class AmountRequestTask extends AsyncTask<String, Integer, Object> {
		final AmountRequestClickListener listener = AmountRequestClickListener.this;

		@Override
		protected final void onPreExecute() {
			// The previous shared dialog is dismissed before the field is replaced, so the old one
			// is not left on screen.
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
				// Linear search by name. For operators [A, B, C] with B selected, the index ends
				// at 1. If no name matches, it ends at the list size and the get below throws
				// IndexOutOfBoundsException.
				activity.operatorIndex = 0;
				for (OperatorEntry entry : activity.topUpClient.operatorList.operators) {
					if (entry.getName().equals(activity.operatorSpinner.getSelectedItem().toString())) {
						break;
					}
					++activity.operatorIndex;
				}

				Socket socket = activity.topUpClient.getSocket();
				String amount = activity.amountInput.getText().toString();
				int operatorId = activity.topUpClient.operatorList.operators.get(activity.operatorIndex).getId();
				// The amount spinner's position indexes the selected operator's top-up list, so
				// that spinner is assumed to list those top-ups in the same order.
				int topUpId = activity.topUpClient.operatorList.operatorTopUps.get(activity.operatorIndex).get(activity.amountSpinner.getSelectedItemPosition()).getId();
				String loginId = TopUpClient.loginId;
				String password = activity.topUpClient.countryList.password;
				// Concatenation order is password, login id, secret; a different order gives a
				// different signature.
				String signSource = password + TopUpClient.loginId + TopUpClient.loginSecret;

				Logger.debug("sendTopupAmountRequest ");
				MessageCodec mc = new MessageCodec(268);
				mc.begin();
				mc.addString(774, amount);
				mc.addInt(802, operatorId);
				mc.addInt(803, topUpId);
				mc.addString(769, loginId);
				mc.addString(770, TopUpClient.requestSignature(signSource));
				try {
					// A failed write is only logged, and the wait dialog is left showing.
					socket.getOutputStream().write(MessageCodec.encode(mc.build()));
				} catch (Exception e) {
					e.printStackTrace();
					Logger.error("while writing socket closed!!");
				}
			} else {
				TopUpClient.progressDialog.dismiss();
				// The toast has to run on the handler's thread, so it is posted rather than shown
				// from this background thread.
				activity.handler.post(new AmountNotConnectedToast(this));
			}
			return null;
		}
	}
}
