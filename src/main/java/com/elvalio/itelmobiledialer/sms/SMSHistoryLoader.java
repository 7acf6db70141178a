/*
 * Loads the message history for SMSHistoryFragmentActivity on the loader's background thread,
 * asking ContactRepository for pageCount times 50 rows, so pageCount 3 asks for 150. The cursor
 * and its count are written straight onto the activity, where SelectAllClickListener walks them,
 * and the cursor is also returned to the loader callbacks.
 */
package com.elvalio.itelmobiledialer.sms;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import app.contacts.ContactRepository;
import loader.AbstractCursorLoader;

final class SMSHistoryLoader extends AbstractCursorLoader {
    final SMSHistoryFragmentActivity activity;

    SMSHistoryLoader(SMSHistoryFragmentActivity activity, Context context) {
        super(context);
        this.activity = activity;
    }

    @Override
    public final Cursor loadInBackground() {
        try {
            this.activity.historyCursor = ContactRepository.getInstance(getContext()).getMessageHistory(this.activity.pageCount * 50);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (this.activity.historyCursor != null) {
            this.activity.historyCount = this.activity.historyCursor.getCount();
            observeCursor(this.activity.historyCursor, ContactRepository.CONTENT_URI);
        }
        return this.activity.historyCursor;
    }
}
