/*
 * Stand-in for the com.iftalab.runtimepermission library (outside code that no registry serves):
 * a small working replacement that asks for one runtime permission through the framework's
 * runtime permission request (androidx Activity Result API) and answers a PermissionCallback.
 * Only the members the app calls.
 */
package com.iftalab.runtimepermission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import permission.PermissionCallback;

public abstract class RuntimePermission {
    private final String permission;
    private ActivityResultLauncher<String> launcher;

    protected RuntimePermission(String permission) {
        this.permission = permission;
    }

    /** Answers at once when the permission is held, else asks the system and answers its result. */
    public void request(Activity activity, PermissionCallback callback) {
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            callback.onGranted();
            return;
        }
        launcher = ((ComponentActivity) activity).getActivityResultRegistry().register(
                "runtimepermission:" + permission, new ActivityResultContracts.RequestPermission(), granted -> {
                    launcher.unregister();
                    if (granted) callback.onGranted();
                    else callback.onDenied();
                });
        launcher.launch(permission);
    }

    /** As request, but first shows the rationale when the system says the user needs one. */
    public void requestWithRationale(Activity activity, PermissionCallback callback, String rationale) {
        if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            request(activity, callback);
            return;
        }
        new AlertDialog.Builder(activity).setMessage(rationale).setCancelable(false)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> request(activity, callback)).show();
    }
}
