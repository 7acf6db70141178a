package com.elvalio.itelmobiledialer.dialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import gallenor.IntentFactory;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.DialerConstants;
import com.elvalio.itelmobiledialer.util.UpdateChecker;
import com.elvalio.mobiledialer.ss_star_1493721512892_96006.R;

import java.util.Calendar;

public class AboutActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        UpdateChecker.applyStatusBarStyle(this);
        setContentView(R.layout.activity_about);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            // With home-as-up enabled, the toolbar arrow arrives in onOptionsItemSelected as
            // android.R.id.home.
            actionBar.setTitle(getString(R.string.title_about));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        Handler uiHandler = new Handler();

        ((TextView) findViewById(R.id.aboutAppVersion)).setText(getString(R.string.version_number, DialerConstants.serviceName) + (DialerService.dialerType == DialerService.Dialer.TEST ? "_Test" : ""));
        ((TextView) findViewById(R.id.copyrightText)).setText(getString(R.string.copyright_text, Calendar.getInstance().get(Calendar.YEAR)));

        ((ImageButton) findViewById(R.id.facebookpagelink_button)).setOnClickListener(this);
        ((ImageButton) findViewById(R.id.twitterpagelink_button)).setOnClickListener(this);

        // Only intents with this action reach intentReceiver, and the matching unregister in
        // onDestroy keeps the receiver from outliving the activity.
        LocalBroadcastManager.getInstance(this).registerReceiver(intentReceiver, new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));

        if (!SIPProvider.getConfig().VOIP) {
            // INVISIBLE hides the status view but keeps its space, so the layout does not shift
            // when VOIP is off.
            findViewById(R.id.registration_status).setVisibility(View.INVISIBLE);
        }
    }

    public void onUpdate(View v){
        if (UpdateChecker.isUpdateAvailable()) {
            // The update check is handed to whichever receiver listens for this local intent
            // rather than run here.
            Intent i = IntentFactory.createIntentWithExtra("splash_intent", "check_for_update", "");
            LocalBroadcastManager.getInstance(this).sendBroadcast(i);
        } else {
            Toast.makeText(this, R.string.no_update_available, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(intentReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Only the up arrow is handled here, and it acts like the back button; every item still
        // goes on to the superclass.
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        Intent i = null;

        // Any other view id leaves i null, so nothing is started.
        switch (id) {
            case R.id.facebookpagelink_button:
                i = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.facebook_page_link)));
                break;
            case R.id.twitterpagelink_button:
                i = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.twitter_page_link)));
                break;
        }

        if (i != null) {
            startActivity(i);
        }
    }

    private BroadcastReceiver intentReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Reads the "key" and "value" extras of the dialpad broadcast; the action check
            // repeats the filter used at registration.
            if (intent.getAction().equals("com.elvalio.dialer.dialpad_intent_filter")) {
                Bundle b = intent.getExtras();

                String key_message = b.getString("key");
                String value_message = b.getString("value");
            }
        }
    };

}
