/* Stand-in, part of the com.iftalab.runtimepermission replacement (see RuntimePermission): READ_PHONE_NUMBERS. */
package com.iftalab.runtimepermission.permissions;

import android.Manifest;
import android.content.Context;

import com.iftalab.runtimepermission.RuntimePermission;

public final class PhoneNumberPermission extends RuntimePermission {
    private static PhoneNumberPermission instance;

    private PhoneNumberPermission() {
        super(Manifest.permission.READ_PHONE_NUMBERS);
    }

    public static synchronized PhoneNumberPermission getInstance(Context context) {
        if (instance == null) instance = new PhoneNumberPermission();
        return instance;
    }
}
