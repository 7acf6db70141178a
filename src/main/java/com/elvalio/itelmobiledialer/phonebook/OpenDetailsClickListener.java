/*
 * Handles a click on one contact row by passing that row's name, id and photo URI, fixed at
 * construction, to the adapter's showContactDetails.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.view.View;

public final class OpenDetailsClickListener implements View.OnClickListener {
    public final ContactsFragment.ContactCursorAdapter adapter;
    public final String name;
    /**
     * The values are copied in per listener, so each row needs its own instance.
     */
    public final long id;
    public final String photoUri;

    public OpenDetailsClickListener(ContactsFragment.ContactCursorAdapter adapter, String name, long id, String photoUri) {
        this.adapter = adapter;
        this.name = name;
        this.id = id;
        this.photoUri = photoUri;
    }

    @Override
    public final void onClick(View v) {
        // Opens ShowDetailsActivity with the name, id and photo of the contact
        adapter.showContactDetails(name, id, photoUri);
    }
}
