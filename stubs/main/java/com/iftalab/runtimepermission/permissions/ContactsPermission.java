/* Stand-in, part of the com.iftalab.runtimepermission replacement (see RuntimePermission): READ_CONTACTS. */
package com.iftalab.runtimepermission.permissions;

import android.Manifest;
import android.content.Context;

import com.iftalab.runtimepermission.RuntimePermission;

public final class ContactsPermission extends RuntimePermission {
    private static ContactsPermission instance;

    private ContactsPermission() {
        super(Manifest.permission.READ_CONTACTS);
    }

    public static synchronized ContactsPermission getInstance(Context context) {
        if (instance == null) instance = new ContactsPermission();
        return instance;
    }
}
