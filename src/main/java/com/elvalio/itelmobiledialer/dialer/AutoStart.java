/*
 * Broadcast receiver that opens RootActivity as a new task when the "autostart" preference in the
 * MobileDialer settings equals R.id.auto_start_yes. A missing preference counts as auto_start_no.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.elvalio.mobiledialer.ss_star_1493721512892_96006.R;

public class AutoStart extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        int autoStart = R.id.auto_start_yes;
        SharedPreferences prefs;

        try {
            prefs = context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
            autoStart = prefs.getInt("autostart", R.id.auto_start_no);
        } catch (ClassCastException e) {

        }

        // If the stored preference is not an int, the ClassCastException leaves autoStart at its
        // initial auto_start_yes, so the app still starts.
        if(R.id.auto_start_yes == autoStart)
        {
            Intent launchIntent = new Intent(context, RootActivity.class);
            launchIntent.setAction(Intent.ACTION_MAIN);
            launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            // NEW_TASK is needed because the receiver's context is not an activity.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launchIntent);
        }
    }
}
