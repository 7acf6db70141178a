/*
 * Rebuilds the transfer history on demand: run() reads the repository's transactions again and
 * installs a new adapter on the fragment's history list, replacing the current one.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import app.contacts.ContactRepository;

final class AdapterRefreshRunnable implements Runnable {
    final MoneyTransferLogFragment fragment;

    AdapterRefreshRunnable(MoneyTransferLogFragment fragment) {
        this.fragment = fragment;
    }

    public final void run() {
        MoneyTransferLogFragment.MoneyTransferLogAdapter adapter = this.fragment.new MoneyTransferLogAdapter(ContactRepository.getInstance(this.fragment.getActivity()).getTransactions());
        this.fragment.historyList.setAdapter(adapter);
    }
}
