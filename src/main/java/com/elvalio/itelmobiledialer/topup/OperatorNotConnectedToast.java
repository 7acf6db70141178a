/*
 * Runnable that the operator request's background task posts to the activity's handler, so the
 * long not-connected toast shows on that handler's thread.
 */
package com.elvalio.itelmobiledialer.topup;

import android.widget.Toast;

import com.elvalio.mobiledialer.ss_star_1493721512892_96006.R;

final class OperatorNotConnectedToast implements Runnable {
	final OperatorSelectListener.OperatorRequestTask owner;
	
	OperatorNotConnectedToast(OperatorSelectListener.OperatorRequestTask owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		Toast.makeText(owner.listener.activity, R.string.not_connected_to_server, Toast.LENGTH_LONG).show();
	}
}
