package com.elvalio.itelmobiledialer.mobilemoney;

import android.view.View;

import com.elvalio.mobiledialer.ss_star_1493721512892_96006.R;

/**
 * The history's new transfer button: opens the transfer form over the history.
 */
final class UpdateChecker implements View.OnClickListener {
    final MoneyTransferLogFragment fragment;

    UpdateChecker(MoneyTransferLogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.money_transfer_container, new MoneyTransferFragment()).addToBackStack(null).commit();
    }
}
