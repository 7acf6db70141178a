/*
 * Contact helper built on the deprecated android.provider.Contacts API. Both pickers launch
 * ACTION_PICK on Contacts.Phones, and the name lookup runs no query.
 */
package com.elvalio.itelmobiledialer.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Contacts;

import com.elvalio.itelmobiledialer.mobilemoney.FragmentStarter;

public class LegacyContactWrapper extends ContactWrapper {

    @Override
    public String lookupContactName(Context context, Uri uri) {
        // Both arguments are ignored and no provider is queried.
        return "";
    }

    @Override
    public void showMobileMoney(int requestCode, FragmentStarter start) {
        // Same pick flow as ContactWrapperImpl, but against the older Contacts.Phones table, so
        // the returned uri belongs to that provider.
        Intent i = new Intent(Intent.ACTION_PICK, Contacts.Phones.CONTENT_URI);
        start.startActivityForResult(i, requestCode);
    }

    @Override
    public void pickContact(Activity activity, int code) {
        Intent intent = new Intent(Intent.ACTION_PICK, Contacts.Phones.CONTENT_URI);

        activity.startActivityForResult(intent, code);
    }
}
