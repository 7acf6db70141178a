/*
 * Runnable that shows the long update-failed toast in the activity of the status-check task that
 * created it.
 */
package com.elvalio.itelmobiledialer.topup;

import android.widget.Toast;

import com.elvalio.mobiledialer.ss_star_1493721512892_96006.R;

final class UpdateFailedToast implements Runnable {
	final CheckTopUpStatusTask owner;
	UpdateFailedToast(CheckTopUpStatusTask owner) {
		this.owner = owner;
	}
	@Override
	public final void run() {
		Toast.makeText(owner.activity, R.string.update_failed_alert, Toast.LENGTH_LONG).show();
	}
}
