/*
 * Base class for the app's activities. It applies a saved UI language, finishes on a local exit
 * broadcast and may force an update prompt. On creation the saved position under
 * "language_iso_position" in the "MobileDialer" preferences picks an entry of
 * R.array.country_array, and that entry becomes the locale's language. The exit receiver is
 * registered in onCreate and removed in onDestroy, so each activity listens only while it exists.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.ss_star_1493721512892_96006.R;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import logging.Logger;

import java.util.Locale;

public class BaseActivity extends AppCompatActivity {
    private SharedPreferences prefs;

    static {
        // Runs once when the class loads, before any subclass inflates views, so vector drawables
        // can be used through resources on older platforms.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);

        try {
            Logger.e("Init Language is called");
            // With nothing saved the default 0 selects the first array entry.
            int iso = prefs.getInt("language_iso_position", 0);
            Logger.e("iso: %s", iso);

            Resources res = getBaseContext().getResources();
            // Change locale settings in the app.
            DisplayMetrics dm = res.getDisplayMetrics();
            android.content.res.Configuration conf = res.getConfiguration();
            // For example, a saved position of 2 uses the third array entry as the language code.
            // An index outside the array throws, which the catch below absorbs, leaving the locale
            // unchanged.
            conf.locale = new Locale(getResources().getStringArray(R.array.country_array)[iso]);
            // Updating the base context's resources here means layouts and strings loaded by the
            // subclass after super.onCreate use the new locale.
            res.updateConfiguration(conf, dm);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any component sending a local "splash_intent" broadcast with an "exit" extra finishes
        // every BaseActivity registered at that moment.
        LocalBroadcastManager.getInstance(this).registerReceiver(exitReceiver, new IntentFilter(
                "splash_intent"));

        // The update dialog appears only when an update exists and the configuration marks updates
        // as mandatory.
        if (UpdateChecker.isUpdateAvailable()
                && SIPProvider.getConfig().mandatoryAutoUpdate) {
            UpdateChecker.showUpdateDialog(this, 0);
        }
    }

    private final BroadcastReceiver exitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            // Only the presence of the "exit" key matters; its value is never read, and broadcasts
            // without it are ignored.
            if (extras != null && extras.containsKey("exit")) {
                Logger.e("Got broadcast to exit app");
                finish();
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                exitReceiver);
    }
}
