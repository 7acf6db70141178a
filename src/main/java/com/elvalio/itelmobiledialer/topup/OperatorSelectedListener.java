/*
 * On any selection, passes the operator spinner's current text to
 * MobileTopUpActivity.selectOperator. It ignores the position arguments, so the name, not the
 * index, identifies the operator.
 */
package com.elvalio.itelmobiledialer.topup;

import android.view.View;
import android.widget.AdapterView;

final class OperatorSelectedListener implements AdapterView.OnItemSelectedListener {
	final MobileTopUpActivity activity;
	
	OperatorSelectedListener(MobileTopUpActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		MobileTopUpActivity.selectOperator(activity, activity.operatorSpinner.getSelectedItem().toString());
	}

	@Override
	public final void onNothingSelected(AdapterView<?> arg0) {

	}
}
