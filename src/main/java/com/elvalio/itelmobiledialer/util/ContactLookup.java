package com.elvalio.itelmobiledialer.util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import java.io.InputStream;

/**
 * Name, photo and favourite state of numbers and contacts from the phone's contacts.
 */
public final class ContactLookup {

    /** Fields of a contact data row opened from the contacts app. */
    public static class ContactInfo {
        public String mimeType;
        public String number;
        public String summary;
        public String details;
        public String displayName;
    }

    private static Cursor lookup(Context context, String number, String column) {
        if (TextUtils.isEmpty(number)) {
            return null;
        }
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor cursor = context.getContentResolver().query(uri, new String[]{column}, null, null, null);
        if (cursor != null && !cursor.moveToFirst()) {
            cursor.close();
            return null;
        }
        return cursor;
    }

    private static String lookupString(Context context, String number, String column) {
        Cursor cursor = lookup(context, number, column);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.getString(0);
        } finally {
            cursor.close();
        }
    }

    /** The contact name of a number, or null when no contact has it. */
    public static String getContactName(Context context, String number) {
        return lookupString(context, number, ContactsContract.PhoneLookup.DISPLAY_NAME);
    }

    public static Uri getPhotoUri(Context context, String number) {
        String photo = lookupString(context, number, ContactsContract.PhoneLookup.PHOTO_URI);
        return photo == null ? null : Uri.parse(photo);
    }

    public static Bitmap getContactPhoto(Context context, String number) {
        Cursor cursor = lookup(context, number, ContactsContract.PhoneLookup._ID);
        if (cursor == null) {
            return null;
        }
        long contactId = cursor.getLong(0);
        cursor.close();
        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), contactUri);
        if (in == null) {
            return null;
        }
        try {
            return BitmapFactory.decodeStream(in);
        } finally {
            try {
                in.close();
            } catch (java.io.IOException ignored) {
            }
        }
    }

    public static boolean isFavorite(Context context, String contactId) {
        Cursor cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts.STARRED}, ContactsContract.Contacts._ID + " = ?",
                new String[]{contactId}, null);
        if (cursor == null) {
            return false;
        }
        try {
            return cursor.moveToFirst() && cursor.getInt(0) == 1;
        } finally {
            cursor.close();
        }
    }

    /** Starred contacts with a phone number, filtered by name when filter is not empty. */
    public static Cursor queryFavorites(Context context, String filter) {
        Uri uri = TextUtils.isEmpty(filter) ? ContactsContract.Contacts.CONTENT_URI
                : Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI, Uri.encode(filter));
        return context.getContentResolver().query(uri,
                new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME,
                        ContactsContract.Contacts.LOOKUP_KEY, ContactsContract.Contacts.PHOTO_THUMBNAIL_URI},
                ContactsContract.Contacts.STARRED + " = 1 AND " + ContactsContract.Contacts.HAS_PHONE_NUMBER + " = 1",
                null, ContactsContract.Contacts.DISPLAY_NAME);
    }
}
