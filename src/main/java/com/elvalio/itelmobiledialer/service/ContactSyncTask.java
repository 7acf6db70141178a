/*
 * Keeps presence subscriptions in step with the device's phone contacts. It reads every contact
 * phone number with non-digits stripped, then unsubscribes cached numbers that no longer appear
 * and subscribes numbers not yet cached. Each change is applied to the presence cache, the
 * subscribed-number set and the SIP provider together. The presence manager is flushed once at the
 * end.
 */
package com.elvalio.itelmobiledialer.service;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.elvalio.itelmobiledialer.util.ContactLookup;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import logging.Logger;

public final class ContactSyncTask implements Runnable {
    public final DialerService.ContactSyncOwner owner;

    public ContactSyncTask(DialerService.ContactSyncOwner owner){
        this.owner = owner;
    }

    @Override
    public final void run() {
        Context appCtx = DialerService.instance;

        ArrayList<String> contacts = new ArrayList<>();
        // When the service instance or its resolver is absent, the contact list stays empty, so
        // every cached number is treated as removed below.
        if (appCtx != null && appCtx.getContentResolver() != null) {
            Cursor phones = appCtx.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);

            if(phones != null){
                int number = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                while(phones.moveToNext()){
                    // Stripping non-digits makes formatted numbers match the cache keys, e.g. "+1
                    // (555) 010-2000" becomes "15550102000".
                    contacts.add(phones.getString(number).replaceAll("\\D", ""));
                }
                phones.close();
            }
        }

        ArrayList<String> phoneNumbers = new ArrayList<String>(contacts);

        Set<String> oldSubs = DialerService.presenceCache.getNumbers();
        List<String> mustRemove = new ArrayList<>(oldSubs);
        // This leaves the cached numbers that are not among the current contacts; removeAll drops
        // every occurrence, so duplicate contact entries do not matter here.
        mustRemove.removeAll(phoneNumbers);		// sub to be removed now

        for (int i = 0; i < mustRemove.size(); i++) {
            DialerService.presenceCache.remove(mustRemove.get(i));
            DialerService.subscribedNumbers.remove(mustRemove.get(i));
            // Removal sends request type 1, while the additions below send type 0.
            owner.service.sipProvider.sendPresenceRequest(1, mustRemove.get(i));

            if (owner.service.presenceManager.isSubscribed(mustRemove.get(i))) {
                owner.service.presenceManager.unsubscribe(mustRemove.get(i));
                Logger.debugFormat("jordan testing sending unsubsribe %s", mustRemove.get(i));
            }
        }


        // send SUBs for contacts that are not subscribed yet
        phoneNumbers.removeAll(DialerService.presenceCache.getNumbers());

        // By now the cache holds only the kept numbers, so this loop adds whatever remains; a new
        // number listed twice in contacts is added and requested twice.
        for (int i = 0; i < phoneNumbers.size(); i++) {
            DialerService.presenceCache.add(phoneNumbers.get(i), ContactLookup.getContactName(owner.service, phoneNumbers.get(i)));
            DialerService.subscribedNumbers.add(phoneNumbers.get(i));
            owner.service.sipProvider.sendPresenceRequest(0, phoneNumbers.get(i));
            Logger.debugFormat("jordan testing sending subscribe %s", phoneNumbers.get(i));
        }

        // Called once after all changes rather than once per number.
        owner.service.presenceManager.flush();
    }
}
