/*
 * Dialog cancel handler that calls exitApp on the given RootActivity whenever the dialog is
 * cancelled.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

final class CancelDialogListener implements DialogInterface.OnCancelListener {
	
	final RootActivity activity;

	CancelDialogListener(RootActivity activity) {
		this.activity = activity;
	}

	public final void onCancel(DialogInterface dialog) {
	    activity.exitApp();
	    
	}

}
