/*
 * Background cursor loader that fetches all rows from the contact repository and watches the
 * repository's content URI for changes to that cursor.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import app.contacts.ContactRepository;
import loader.AbstractCursorLoader;
import logging.Logger;

/**
 * Loads the call log off the UI thread and re-queries when the log changes.
 */
public final class DialerCursorLoader extends AbstractCursorLoader {
	
	public DialerCursorLoader(Context context){
		super(context);
	}

	@Override
	public final Cursor loadInBackground() {
		Cursor cursor=null;
		try {
			ContactRepository repository=ContactRepository.getInstance(getContext());
			cursor=repository.queryAll();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// A failed query leaves cursor null, so no observer is registered and null is handed back
		// to the loader.
		if(cursor!=null){
			observeCursor(cursor, ContactRepository.CONTENT_URI);
			Logger.debug("count:  %s", cursor.getCount());
		}
		
		return cursor;
	}

}
