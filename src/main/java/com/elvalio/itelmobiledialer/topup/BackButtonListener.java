/*
 * Back button: at step 1 it returns to step 0 and re-enables the country spinner; at any other
 * step it finishes the activity.
 */
package com.elvalio.itelmobiledialer.topup;

import android.view.View;

final class BackButtonListener implements View.OnClickListener {
	final MobileTopUpActivity activity;
	
	BackButtonListener(MobileTopUpActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		if (activity.step == 1) {
			activity.countrySpinner.setEnabled(true);
			activity.step = 0;
		} else {
			activity.finish();
		}
	}
}
