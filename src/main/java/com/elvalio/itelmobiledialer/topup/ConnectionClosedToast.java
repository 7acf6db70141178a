/*
 * Runnable that shows a short connection-closed toast, using the activity of the report task that
 * created it as the context.
 */
package com.elvalio.itelmobiledialer.topup;

import android.widget.Toast;

import com.elvalio.mobiledialer.ss_star_1493721512892_96006.R;

final class ConnectionClosedToast implements Runnable {
	final TopUpLogReportActivity.ReportTask owner;
	ConnectionClosedToast(TopUpLogReportActivity.ReportTask owner) {
		this.owner = owner;
	}
	@Override
	public final void run() {
		Toast.makeText(owner.activity, R.string.connection_closed_alert, Toast.LENGTH_SHORT).show();
	}
}
