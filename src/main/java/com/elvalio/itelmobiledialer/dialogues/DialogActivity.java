package com.elvalio.itelmobiledialer.dialogues;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.elvalio.mobiledialer.ss_star_1493721512892_96006.R;

/**
 * A pushed message as a dialog (RootActivity starts it): KEY_DIALOG_TITLE, KEY_DIALOG_MESSAGE and,
 * when the message has one, KEY_DIALOG_LINK, which the open button shows in a browser.
 */
public class DialogActivity extends AppCompatActivity {
    public enum DialogType {
        MESSAGE_FROM_FCM
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_activity);
        setTitle(getIntent().getStringExtra("KEY_DIALOG_TITLE"));
        ((TextView) findViewById(R.id.dialog_activity_message)).setText(getIntent().getStringExtra("KEY_DIALOG_MESSAGE"));
        final String link = getIntent().getStringExtra("KEY_DIALOG_LINK");
        if (!TextUtils.isEmpty(link)) {
            View open = findViewById(R.id.dialog_activity_link);
            open.setVisibility(View.VISIBLE);
            open.setOnClickListener(v -> {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                finish();
            });
        }
        findViewById(R.id.dialog_activity_ok).setOnClickListener(v -> finish());
    }
}
