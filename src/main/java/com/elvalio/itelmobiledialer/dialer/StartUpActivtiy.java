/*
 * Holds app start until runtime permissions are handled, then hands over to the root screen.
 * onCreate calls checkAndRequestPermissions, which picks a first request based on the platform
 * level. Each request's callback starts the next one: on API 33 and up the chain runs from the
 * Android 13 set to the phone-number set, then to contacts, then to the Dexter batch. The Dexter
 * listener opens the root screen once all permissions are granted and restarts the chain when some
 * are denied. When one is permanently denied, it offers the settings screen, and the return from
 * there lands in onActivityResult, which restarts the chain again.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;

import com.iftalab.runtimepermission.permissions.Android13Permission;
import com.iftalab.runtimepermission.permissions.ContactsPermission;
import com.iftalab.runtimepermission.permissions.PhoneNumberPermission;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.UpdateChecker;
import com.elvalio.mobiledialer.ss_star_1493721512892_96006.R;

import logging.Logger;

public class StartUpActivtiy extends BaseActivity {
    public static final int INITIAL_STATE = 0;
    /**
     * This field is set anew on each pass through checkAndRequestPermissions and is read by
     * requestDexterPermissions, so that entry point must run first.
     */
    private MultiplePermissionsListener permissionListener;

    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1037: back from the app details settings screen
        if (requestCode == 1037) {
            String deniedMessage=getString(R.string.app_permission_message_denied);
            // Coming back from settings restarts the whole chain from its first request for this
            // platform level.
            checkAndRequestPermissions();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UpdateChecker.applyStatusBarStyle(this);
        setContentView(R.layout.startup_activity);
        checkAndRequestPermissions();
    }

    final void checkAndRequestPermissions() {
        Logger.log("Called to start application");
        permissionListener = new StartUpPermissionListener(this);
        // API 33 and up start with the Android 13 request, whose callback moves on to the
        // phone-number request either way.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            Android13Permission.getInstance(this).request(this, new StartUpPermissionGrantedCallback(this));
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            PhoneNumberPermission.getInstance(this).requestWithRationale(this, new StartUpRationaleCallback(this),
                    "We need to collect your phone number from sim and upload it for security and fraud detection.");
        } else {
            ContactsPermission.getInstance(this).requestWithRationale(this, new StartUpDexterCallback(this),
                    "You need to allow Contact Access permission so that we can show contacts in app and find out common app users for interacting with them using free call and instant messaging. For Finding out common app users we shall upload your contacts to server");
        }

    }

    static void requestPhoneStatePermission(StartUpActivtiy activity) {
        PhoneNumberPermission.getInstance(activity).requestWithRationale(activity, new StartUpRationaleCallback(activity),
                "We need to collect your phone number from sim and upload it for security and fraud detection.");
    }

    static void requestContactsPermission(StartUpActivtiy activity) {
        ContactsPermission.getInstance(activity).requestWithRationale(activity, new StartUpDexterCallback(activity),
                "You need to allow Contact Access permission so that we can show contacts in app and find out common app users for interacting with them using free call and instant messaging. For Finding out common app users we shall upload your contacts to server");
    }

    /**
     * The last step of the chain checks seven permissions in one Dexter batch and reports to the
     * listener built by checkAndRequestPermissions.
     */
    static void requestDexterPermissions(StartUpActivtiy activity) {
        Dexter.withActivity(activity)
                .withPermissions(
                        Manifest.permission.GET_ACCOUNTS,
                        Manifest.permission.RECEIVE_BOOT_COMPLETED,
                        Manifest.permission.ACCESS_WIFI_STATE,
                        Manifest.permission.ACCESS_NETWORK_STATE,
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.CALL_PHONE,
                        Manifest.permission.RECORD_AUDIO
                )
                .withListener(activity.permissionListener)
                .check();
    }

}
