/*
 * Starts a call for the number of one details row by stripping every non-digit from the holder's
 * number and sending it as the "startcall" extra of an in-app LocalBroadcastManager broadcast.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.content.Intent;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public final class CallClickListener implements View.OnClickListener {
    public final ShowDetailsActivity.NumberAdapter adapter;
    public final ShowDetailsActivity.ViewHolder holder;

    public CallClickListener(ShowDetailsActivity.NumberAdapter adapter, ShowDetailsActivity.ViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public final void onClick(View v) {
        ShowDetailsActivity activity = adapter.activity;
        // The number is read from the holder at click time. For example "+1 (555) 010-2000"
        // becomes "15550102000", and a leading plus is dropped too.
        String number = holder.number.replaceAll("\\D", "");
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("startcall", number);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }
}
