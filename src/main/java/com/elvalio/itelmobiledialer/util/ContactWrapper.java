/*
 * Abstract contact helper whose create factory builds a ContactWrapperImpl by reflection through
 * its no-argument constructor. Callers then use the returned object to look up a contact name,
 * pick a contact, or show mobile money for a SIM slot.
 */
package com.elvalio.itelmobiledialer.util;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.elvalio.itelmobiledialer.mobilemoney.FragmentStarter;

public abstract class ContactWrapper
{

    public static ContactWrapper create()
    {
        try
        {
            final Class<? extends ContactWrapper> aClass = ContactWrapperImpl.class.asSubclass(ContactWrapper.class);
            return aClass.newInstance();
        }
        catch (Exception c)
        {
            // Any reflective failure becomes an unchecked exception, so create never returns null.
            throw new IllegalStateException(c);
        }
    }

    public abstract String lookupContactName(final Context context, final Uri lookupUri);
    public abstract void showMobileMoney(final int simSlot, final FragmentStarter starter);

    abstract public void pickContact(final Activity activity, final int pickRequest);

}
