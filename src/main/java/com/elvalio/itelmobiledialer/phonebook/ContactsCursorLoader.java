/*
 * Loads all contacts from ContactRepository as a Cursor for ContactsFragment, reaching the
 * repository through the fragment's activity.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.database.Cursor;
import android.database.SQLException;

import androidx.fragment.app.FragmentActivity;

import app.contacts.ContactRepository;

import loader.AbstractCursorLoader;

final class ContactsCursorLoader extends AbstractCursorLoader {
    final ContactsFragment fragment;

    ContactsCursorLoader(ContactsFragment fragment, FragmentActivity host) {
        super(host);
        this.fragment = fragment;
    }

    @Override
    public final Cursor loadInBackground() {
        Cursor cursor = null;

        try {
            cursor = ContactRepository.getInstance(fragment.getActivity()).queryAllContacts();
        } catch (SQLException e) {
            // A SQLException is only printed, so null is returned and callers must handle a null
            // cursor.
            e.printStackTrace();
        }

        if (cursor != null) {
            // Ensure the cursor window is filled.
            cursor.getCount();
            // Counting and observation happen only for a non-null cursor, so a failed load
            // registers nothing against CONTACTS_URI.
            observeCursor(cursor, ContactRepository.CONTACTS_URI);

        }

        return cursor;
    }
}
