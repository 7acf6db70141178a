/*
 * On click, clears the phone number field first and then launches a contact picker for the
 * activity under request code 12321.
 */
package com.elvalio.itelmobiledialer.topup;

import android.view.View;

import com.elvalio.itelmobiledialer.util.ContactWrapper;

final class ClearAndPickListener implements View.OnClickListener {
	final MobileTopUpActivity activity;
	
	ClearAndPickListener(MobileTopUpActivity activity) {
		this.activity = activity;
		}

	@Override
	public void onClick(View v) {
		activity.phoneNumberField.setText("");
		// pick contact
		ContactWrapper cw = ContactWrapper.create();
		cw.pickContact(activity, 12321);
	}
}
