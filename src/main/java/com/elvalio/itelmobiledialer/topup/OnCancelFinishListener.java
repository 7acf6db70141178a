/*
 * When the connect task's dialog is cancelled, finishes the activity and then shows a
 * request-cancelled toast. The toast uses the application context rather than the finishing
 * activity.
 */
package com.elvalio.itelmobiledialer.topup;

import android.content.DialogInterface;
import android.widget.Toast;

import com.elvalio.mobiledialer.ss_star_1493721512892_96006.R;

public final class OnCancelFinishListener implements DialogInterface.OnCancelListener {
	public final MobileTopUpActivity.ConnectTask owner;
	public OnCancelFinishListener(MobileTopUpActivity.ConnectTask owner) {
		this.owner = owner;
	}
	@Override
	public final void onCancel(DialogInterface dialog) {
		owner.activity.finish();
		Toast.makeText(owner.activity.getApplicationContext(), R.string.request_cancelled, Toast.LENGTH_SHORT).show();
	}
}
