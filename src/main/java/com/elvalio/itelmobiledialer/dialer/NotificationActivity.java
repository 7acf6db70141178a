package com.elvalio.itelmobiledialer.dialer;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.contacts.ContactRepository;

import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.mobiledialer.ss_star_1493721512892_96006.R;

/**
 * The messages the app received as notifications (RootActivity stores them), newest first; a long
 * press copies a message.
 */
public class NotificationActivity extends BaseActivity {
    private NotificationAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
        ListView list = findViewById(R.id.notification_list);
        list.setEmptyView(findViewById(R.id.notification_empty));
        adapter = new NotificationAdapter(this, ContactRepository.getInstance(this).getNotifications());
        list.setAdapter(adapter);
    }

    @Override
    protected void onDestroy() {
        adapter.changeCursor(null);
        super.onDestroy();
    }

    static final class NotificationAdapter extends CursorAdapter {
        final Context outer;

        NotificationAdapter(Context outer, Cursor cursor) {
            super(outer, cursor, false);
            this.outer = outer;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            String text = cursor.getString(cursor.getColumnIndexOrThrow("messagecontent"));
            ((TextView) view.findViewById(android.R.id.text1)).setText(cursor.getString(cursor.getColumnIndexOrThrow("number")));
            ((TextView) view.findViewById(android.R.id.text2)).setText(text);
            view.setOnLongClickListener(new CopyTextOnLongClickListener(this, text));
        }
    }
}
