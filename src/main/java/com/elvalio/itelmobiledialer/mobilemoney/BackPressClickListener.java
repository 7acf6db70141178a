/*
 * Click listener that acts like the system back key: it forwards each click to the back handling
 * of the activity that hosts the fragment.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.view.View;

final class BackPressClickListener implements android.view.View.OnClickListener {
    final MoneyTransferFragment fragment;

    BackPressClickListener(MoneyTransferFragment moneyTransferFragment) {
        fragment = moneyTransferFragment;
    }

    @Override
    public void onClick(View view) {
        fragment.getActivity().onBackPressed();
    }
}
