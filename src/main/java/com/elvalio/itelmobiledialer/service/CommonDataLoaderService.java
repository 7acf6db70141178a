package com.elvalio.itelmobiledialer.service;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;
import android.provider.ContactsContract;

import app.contacts.ContactRepository;
import app.store.StringMaps;
import logging.Logger;

/**
 * Loads the data the tabs share: the device contacts' names and photos by number into StringMaps
 * (read by the logs and the call screen), then tells the log lists to refresh. Started by
 * RootActivity; stops itself when done.
 */
public class CommonDataLoaderService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadContacts();
                stopSelf(startId);
            }
        }).start();
        return START_NOT_STICKY;
    }

    void loadContacts() {
        ContactRepository repository = ContactRepository.getInstance(this);
        String[] projection = {ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.PHOTO_URI};
        try (Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                String number = repository.normalizeNumber(cursor.getString(0));
                StringMaps.contactNames.put(number, cursor.getString(1));
                if (cursor.getString(2) != null) StringMaps.contactPhotoUris.put(number, cursor.getString(2));
            }
        } catch (RuntimeException e) {
            // Without the contacts permission the logs show bare numbers.
            Logger.error(e);
        }
        repository.refresh();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
