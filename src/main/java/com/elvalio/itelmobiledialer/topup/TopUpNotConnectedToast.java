/*
 * Runnable that shows the long not-connected toast in the activity of the connect task that
 * created it.
 */
package com.elvalio.itelmobiledialer.topup;

import android.widget.Toast;

import com.elvalio.mobiledialer.ss_star_1493721512892_96006.R;

public final class TopUpNotConnectedToast implements Runnable {
	public final MobileTopUpActivity.ConnectTask owner;
	public TopUpNotConnectedToast(MobileTopUpActivity.ConnectTask owner) {
		this.owner = owner;
	}
	@Override
	public final void run() {
		Toast.makeText(owner.activity, R.string.not_connected_to_server, Toast.LENGTH_LONG).show();
	}
}
