/*
 * Loads the top-up log rows from ContactRepository on the loader's background thread. The cursor
 * is stored in the activity's cursor field as well as returned. If an SQLException is thrown,
 * whatever cursor the field already held is observed and returned.
 */
package com.elvalio.itelmobiledialer.topup;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import app.contacts.ContactRepository;
import loader.AbstractCursorLoader;

final class TopUpLogLoader extends AbstractCursorLoader {
    final TopUpLogReportActivity activity;

    TopUpLogLoader(TopUpLogReportActivity activity, Context context) {
        super(context);
        this.activity = activity;
    }

    @Override
    public Cursor loadInBackground() {
        try {
            ContactRepository db = ContactRepository.getInstance(getContext());
            activity.cursor = db.getTopUpLogs();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        if (activity.cursor != null) {
            // Calling getCount makes the cursor run its query now, on the background thread,
            // rather than later on the UI thread.
            activity.cursor.getCount();
            observeCursor(this.activity.cursor, ContactRepository.topUpLogUri);
        }

        return activity.cursor;
    }
}
