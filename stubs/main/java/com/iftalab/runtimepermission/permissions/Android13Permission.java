/* Stand-in, part of the com.iftalab.runtimepermission replacement (see RuntimePermission): POST_NOTIFICATIONS. */
package com.iftalab.runtimepermission.permissions;

import android.Manifest;
import android.content.Context;

import com.iftalab.runtimepermission.RuntimePermission;

public final class Android13Permission extends RuntimePermission {
    private static Android13Permission instance;

    private Android13Permission() {
        super(Manifest.permission.POST_NOTIFICATIONS);
    }

    public static synchronized Android13Permission getInstance(Context context) {
        if (instance == null) instance = new Android13Permission();
        return instance;
    }
}
