/*
 * Contact helper built on the ContactsContract provider. The name lookup reads the "data1" column
 * of the first row at the given uri. Both pickers launch ACTION_PICK on phone data rows, so the
 * result returns under the caller's request code.
 */
package com.elvalio.itelmobiledialer.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.elvalio.itelmobiledialer.mobilemoney.FragmentStarter;

public class ContactWrapperImpl extends ContactWrapper {
    @Override
    public String lookupContactName(Context context, Uri uri) {
        Cursor c = context.getContentResolver().query(uri, null, null, null, null);
        // Only the first row is read, so the uri is expected to point at a single data row.
        c.moveToFirst();
        // For phone rows, such as those returned by the pickers below, data1 is the same column as
        // Phone.NUMBER.
        int columnIndex = c.getColumnIndex("data1");

        return c.getString(columnIndex);
    }

    @Override
    public void showMobileMoney(int requestCode, FragmentStarter start) {
        Intent i = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        start.startActivityForResult(i, requestCode);
    }

    @Override
    public void pickContact(Activity activity, int code) {
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);

        activity.startActivityForResult(intent, code);
    }
}
