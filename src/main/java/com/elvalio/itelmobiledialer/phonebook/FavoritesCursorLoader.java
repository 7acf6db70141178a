/*
 * Loads the favorite contacts that match the fragment's search text, read when the load runs, by
 * querying ContactLookup with the loader's context.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.database.Cursor;
import android.database.SQLException;
import android.provider.ContactsContract;

import androidx.fragment.app.FragmentActivity;

import com.elvalio.itelmobiledialer.util.ContactLookup;

import loader.AbstractCursorLoader;

final class FavoritesCursorLoader extends AbstractCursorLoader {
    final ContactsFragment fragment;

    FavoritesCursorLoader(ContactsFragment fragment, FragmentActivity host) {
        super(host);
        this.fragment = fragment;
    }

    @Override
    public final Cursor loadInBackground() {
        Cursor favCursor = null;

        try {
            favCursor = ContactLookup.queryFavorites(getContext(), fragment.searchText);
        } catch (SQLException e) {
            // On SQLException the error is printed and null is returned, so the count and
            // observation below are skipped.
            e.printStackTrace();
        }

        if (favCursor != null) {
            // getCount forces the query to run here inside loadInBackground, rather than later
            // when the list first reads rows.
            favCursor.getCount();

            // Observing the phone's contacts reloads favorites when a contact changes.
            observeCursor(favCursor, ContactsContract.AUTHORITY_URI);
        }

        return favCursor;
    }
}
