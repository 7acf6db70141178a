/*
 * Runs the open thread's message query on the loader's background thread for
 * ShowSMSDetailsActivity, stores the row count on that activity and passes the cursor with
 * ContactRepository.CONTENT_URI to observeCursor before returning it.
 */
package com.elvalio.itelmobiledialer.sms;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import app.contacts.ContactRepository;
import loader.AbstractCursorLoader;

final class SMSDetailsLoader extends AbstractCursorLoader {
    final ShowSMSDetailsActivity activity;

    SMSDetailsLoader(ShowSMSDetailsActivity activity, Context context) {
        super(context);
        this.activity = activity;
    }

    @Override
    public final Cursor loadInBackground() {
        Cursor result = null;
        try {
            // Reads the static number, so the thread whose screen was last opened or resumed is loaded.
            result = this.activity.smsDatabase.getThreadMessages(ShowSMSDetailsActivity.selectedNumber);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (result != null) {
            // Set before the cursor is delivered because onLoadFinished reads rowCount to choose
            // its scroll target; a failed query leaves it unchanged.
            this.activity.rowCount = result.getCount();
            observeCursor(result, ContactRepository.CONTENT_URI);
        }
        return result;
    }
}
