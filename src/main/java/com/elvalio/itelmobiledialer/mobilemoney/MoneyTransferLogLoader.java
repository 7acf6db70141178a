package com.elvalio.itelmobiledialer.mobilemoney;

import android.content.Context;
import android.database.Cursor;

import app.contacts.ContactRepository;
import loader.AbstractCursorLoader;

/**
 * Loads the money transfer log for the history.
 */
final class MoneyTransferLogLoader extends AbstractCursorLoader {
    final MoneyTransferLogFragment fragment;

    MoneyTransferLogLoader(MoneyTransferLogFragment fragment, Context context) {
        super(context);
        this.fragment = fragment;
    }

    @Override
    public Cursor loadInBackground() {
        Cursor cursor = ContactRepository.getInstance(getContext()).getTransactions();
        cursor.getCount();
        observeCursor(cursor, ContactRepository.topUpLogUri);
        return cursor;
    }
}
